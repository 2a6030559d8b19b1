package com.selnolia.tools.config;

/**
 *  Exception Class
 *
 *  Thrown when a value is read as a type it does not hold
 */
public class vException extends java.lang.Throwable
{	
};

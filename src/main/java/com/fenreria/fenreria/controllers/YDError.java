/*
 * Plain holder for an error's detail, int status and message.
 */
package com.fenreria.fenreria.controllers;

public class YDError {

    public String detail;
    public int status;
    public String message;
}

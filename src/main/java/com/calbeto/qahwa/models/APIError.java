/*
 * Read-only pair of status code and message, returned by status() and message().
 */
package com.calbeto.qahwa.models;

public class APIError {

    private int statusCode;
    private String message;

    public int status() {
        return statusCode;
    }

    public String message() {
        return message;
    }
}

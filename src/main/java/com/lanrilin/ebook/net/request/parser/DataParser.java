/*
 * One method that HttpClient runs inside its download task on the whole UTF-8 body; what it
 * returns goes to onSuccess, and anything it throws becomes ERROR_REQUEST_FAILED.
 */
package com.lanrilin.ebook.net.request.parser;

/**
 * Turns a response body into the object handed to HttpClient.HttpCallback.onSuccess.
 */
public interface DataParser {

    Object parseResponse(String response);
}

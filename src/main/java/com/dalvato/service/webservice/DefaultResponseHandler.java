/*
 * Concrete handler with only the inherited defaults, where success means HTTP 200.
 */
package com.dalvato.service.webservice;

public class DefaultResponseHandler extends AWsResponseHandler {
}

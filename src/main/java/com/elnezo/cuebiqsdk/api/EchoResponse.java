package com.elnezo.cuebiqsdk.api;

/**
 * Result type of APIHelper.echo(); the call is not implemented and returns null.
 */
public class EchoResponse {
}

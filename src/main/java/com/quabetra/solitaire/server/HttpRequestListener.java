/*
 * Receives a ServerBase request's start and its response, the latter with an int error id.
 */
package com.quabetra.solitaire.server;

public interface HttpRequestListener
{
    public void onStarted(ServerBase serverRequest);
    public void onResponse(ServerBase serverRequest, int errorId);
}

package com.quabetra.solitaire.server;

/**
 * Both callbacks receive the request itself, so results are read through its getters.
 */
public interface HttpRequestListener
{
    public void onComplete(ServerBase serverRequest);
    public void onError(ServerBase serverRequest, int errorId);
}

package com.quabetra.solitaire.server;

/**
 * Holds no members. Error ids reach listeners only as the int passed to onResponse.
 */
public class ErrorCodes
{
}

/*
 * Six integer codes, 1 through 6, naming failure cases; interface fields are implicitly public
 * static final.
 */
package com.dradazo.gbrowser.interfaces;

public interface ErrorSituation {
    int appAuthNoResponse = 1;
    int domainNoResponse = 2;

    int responseCodeNot200 = 3; //wildcard error (such as 403, 404, 502, 503, etc.)
    int secretKeyError = 4;

    int headerError = 5;
    int contentLengthZero = 6;
}

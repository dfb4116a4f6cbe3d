package com.dk.uartnfc.Exception;

/**
 * The reader answered, but the card in its field did not.
 */
public class CardNoResponseException extends Exception {
    public CardNoResponseException(String message) {
        super(message);
    }
}

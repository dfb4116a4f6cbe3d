/*
 * Abstract callback with empty default methods, so a listener overrides only the events it needs:
 * ACK/NACK replies, card search results and card removal, ID card data, and start, exception and
 * progress of a SamV ID read.
 */
package com.dk.uartnfc.DeviceManager;

import com.dk.uartnfc.DKCloudID.IDCardData;

public abstract class DeviceManagerCallback {

    public void onReceiveACK() {
    }

    public void onReceiveNACK() {
    }

    public void onReceiveRfnSearchCard(boolean isSToN, int cardType, byte[] cardUid, byte[] cardData) {
    }

    public void onReceiveCardLeave() {
    }

    public void onReceiveIDCardData(IDCardData idCardData) {
    }

    public void onReceiveSamVIdStart(byte[] serialID) {
    }

    public void onReceiveSamVIdException(String msg) {
    }

    public void onReceiveSamVIdSchedule(int progress) {
    }
}

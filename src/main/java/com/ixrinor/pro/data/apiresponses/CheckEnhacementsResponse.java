package com.ixrinor.pro.data.apiresponses;

import com.ixrinor.pro.data.errors.AuthError;

import java.util.List;

/**
 * Holds the server's answer about which of the sent video names it already has and which it does
 * not.
 */
public class CheckEnhacementsResponse extends ErrorContainer<AuthError> {

    /*
        Массив названий видео, которые устройство передало на проверку на этот сервер,
        а сервер определил, что о них не знает.
     */
    private List<String> unknown;
    /*
        Массив названий видео, которые устройство передало на проверку на этот сервер,
        и который сервер определил, что эти видео уже загружены и он о них уже знает.
     */
    private List<String> known;

    /**
     * Both getters return the field as is, so either list is null when the response omits it.
     */
    public List<String> getUnknown() {
        return unknown;
    }

    public List<String> getKnown() {
        return known;
    }

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }

    /**
     * Prints only the error code, or "null" when there is no error.
     */
    @Override
    public String toString() {
        return "CheckEnhacementsResponse{" +
                "unknown=" + unknown +
                ", known=" + known +
                ", error " + (getError() == null ? "null" : getError().getCode()) +
                '}';
    }
}

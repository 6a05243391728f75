/*
 * Stand-in for AppLovin MAX's error (an ad service, not rebuilt here).
 */
package com.applovin.mediation;

/**
 * Empty here; MAX's MaxError has getCode and getMessage.
 */
public interface MaxError {
}

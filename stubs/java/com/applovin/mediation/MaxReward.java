/*
 * Stand-in for AppLovin MAX's reward (an ad service, not rebuilt here).
 */
package com.applovin.mediation;

/**
 * Empty here; MAX's MaxReward has getLabel and getAmount.
 */
public interface MaxReward {
}

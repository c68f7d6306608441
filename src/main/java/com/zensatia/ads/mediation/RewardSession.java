package com.zensatia.ads.mediation;

/**
 * The reward an adapter reports when the user has earned it: its type and amount as the ad network
 * gives them.
 */
public class RewardSession {
    /**
     * Final fields: a session reaches listeners exactly as the adapter built it.
     */
    public final String type;
    public final int amount;

    public RewardSession(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }
}

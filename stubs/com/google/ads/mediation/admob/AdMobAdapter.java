// Stand-in for the AdMob mediation adapter class of the same name: it only names the adapter whose extras carry "npa".
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

/*
 * Shows an interstitial ad behind a blocking "Loading Ads" progress dialog, then runs the
 * subclass's onAction. The dialog is shown first and the ad request started. When the ad loads,
 * the dialog is dismissed and the ad shown. When the ad closes or fails to load, the dialog is
 * dismissed and onAction is called, so the follow-up step runs whether or not an ad appeared.
 */
package com.syritro.crushify.utils;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.kaopiz.kprogresshud.KProgressHUD;

public abstract class ShowAd {
    Context context;
    public InterstitialAd mInterstitialAd;
    KProgressHUD kProgressHUD;
    public ShowAd(Context ctx) {
        this.context=ctx;
    }
    public void showAdsWithLoading(){

        // setCancellable(false) keeps the user from dismissing the dialog; only the ad listener
        // closes it.
        kProgressHUD = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setDetailsLabel("Loading Ads...")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

         mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                try{
                    kProgressHUD.dismiss();
                }catch (Exception e){e.printStackTrace();}
                mInterstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();

                // The dialog was already dismissed in onAdLoaded, so this second dismiss is
                // guarded by the try.
                try{
                    kProgressHUD.dismiss();
                }catch (Exception e){e.printStackTrace();}
                onAction();


            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                try{
                    kProgressHUD.dismiss();
                }catch (Exception e){e.printStackTrace();}
                onAction();

            }
        });

    }
    /**
     * Subclasses put here what happens after the ad, called from onAdClosed or onAdFailedToLoad.
     */
    public abstract void onAction();
}

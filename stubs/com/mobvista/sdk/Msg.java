// Stand-in for the ad SDK's Msg (an ad service, not rebuilt): only what JpappsAdListener names.
package com.mobvista.sdk;

public class Msg {
}

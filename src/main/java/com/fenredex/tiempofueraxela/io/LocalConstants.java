package com.fenredex.tiempofueraxela.io;

/**
 * Every field is a compile-time constant, so its value is copied into each class that uses it.
 */
public class LocalConstants {


    public static final String LOG = "Tiempo Fuera";
    public static final String RADIO_TITLE = "Tiempo Fuera";
    public static final String MEDIOSGT_PACKAGE_NAME = "gt.medios.radio";
    public static final String URL_STREAMING = "http://203.0.113.10:8196";
    public static final String  URL_PLAY_STORE = "https://play.google.com/store/apps/details?id=com.fenredex.tiempofueraxela";
    public static final String URL_MAPS = "http://maps.google.com/maps?q=loc:0.0,0.0&navigate=yes";
    public static final String URL_FACEBOOK = "https://www.facebook.com/exampleradio";
    public static final String URL_TWITTER = "";
    public static final String URL_WWW = "";

    // Parameters to Show Dialog Announce
    public static final String ANNOUNCE_DATA = "Tiempo Fuera Xela transmitiendo todo el acontecer del deporte nacional e internacional";
    public static final int ANNOUNCE_TYPE = 1; // 0=Do not show Title and icon. 1=Show Title and Icon for announces. 2=Show Title and Icon for donations

    // Announcement donation, promotions, etc. number to call and send WhatsApp
    public static final String PHONE_NUMBER_ANNOUNCE = "+50255550100";
    /**
     * The radio booth's number. The announcement dialog's call button tests and dials
     * PHONE_NUMBER_ANNOUNCE; if that is empty, a toast is shown instead of opening the dialer.
     */
    public static final String PHONE_NUMBER_RADIO_BOOTH = "+50255550101";

    // WhatsApp (Tiempo Fuera message WhatsApp contacts)
    public static final String URL_WHATSAPP = "https://api.whatsapp.com/send?phone=+50255550102";
    public static final String WHATSAPP_NUMBER = "";
    public static final String WHATSAPP_CONTACT_NAME = "WhatsApp Tiempo Fuera";

    // Messenger (Tiempo Fuera inbox to fan page)
    public static final String URL_MESSENGER = "https://m.me/exampleradio";

    // Ads - Put here your real add code
    public static final String ADS_APPLICATION = "YOUR_AD_UNIT_ID";

}

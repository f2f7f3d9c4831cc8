package com.alvoria.mili.commons.constants;

public interface MiliContants {
	/**
	 * Request codes for activity results. The receiving code tells results apart only by these
	 * numbers.
	 */
	int INTENT_CHOOSE_POI              = 100;
	int INTENT_GAOJI                   = 101;
	int INTENT_CHOOSE_UGC                 = 102;
	int INTENT_SET_PRICE               = 103;
	
	int INTENT_CHOOSE_CITY             = 104;
    int INTENT_CROP_IMAGE              = 105;
    int INTENT_FINISH_INFO             = 106;
    
    int INTENT_PICK_ALBUM_PHOTO        = 106;
    int INTENT_PICK_CAMERA_PHOTO       = 107;
    int INTENT_CHOOSE_USER             = 107;
    int INTENT_BIND_SNS                = 108;
    int INTENT_SHOW_PUBLISH            = 110;
	
    long VOICE_MIN_LENGTH = 1200;
    /**
     * Directory name under the external storage root. The leading dot hides it from plain
     * directory listings.
     */
    String FILE_CACHE_DIR = ".mili";
    String EXCEPTION_TAG = "MiliException";
    String INFO_TAG = "MiliInfo";
    
    /**
     * 60 * 1000 is computed as the int 60000 and then widened to double.
     */
    double MAX_RECORD_DURATION = 60 * 1000;
}

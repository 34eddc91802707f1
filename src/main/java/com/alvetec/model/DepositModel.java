/*
 * Process-wide state for the deposit flow, held in one instance that is created on the first
 * sharedInstance() call. It carries the server URL and paths, the user's registration status and
 * limits, the current DepositItem with its images, the outcome of the last deposit, and two tables
 * that map front and back image result codes to message names. Fields are public and mostly
 * unsynchronized; LOCK is the shared monitor that DepositImage takes when it replaces or clears
 * its image data.
 */
package com.alvetec.model;

import com.alvetec.imageproc.ImageProcessing;

import java.util.ArrayList;
import java.util.HashMap;

public class DepositModel {

    /***** SAMPLE CONFIGURATION *****/

    public static final String
            VIP_ACCOUNT_ENUMERATOR_URL = "https://rdc-host.example/vmb/secure/getAccountsVIPSample.ashx";

    /**
     * The host has no trailing slash and the paths below have no leading slash, so joining them
     * needs a "/" in between.
     */
    public static final String
            VIP_RDC_HOST_URL = "https://rdc-host.example";

    public static final String
            VIP_RDC_DEPOSIT_COMMIT_PATH = "rdc/sso/mobdep_commit.ashx",
            VIP_RDC_DEPOSIT_HISTORY_QUERY_PATH = "rdc/sso/mobdep_historyaudit.ashx",
            VIP_RDC_DEPOSIT_INIT_PATH = "rdc/sso/mobdep_init.ashx",
            VIP_RDC_HISTORY_REPORT_PATH = "rdc/sso/mobdep_historyreport.ashx",
            VIP_RDC_REGISTRATION_ACCEPT_PATH = "rdc/sso/mobdep_regaccept.ashx",
            VIP_RDC_REGISTRATION_QUERY_PATH = "rdc/sso/mobdep_regquery.ashx",
            VIP_RDC_REVIEW_DELETE_PATH = "rdc/sso/mobdep_reviewdelete.ashx",
            VIP_RDC_REVIEW_REPORT_PATH = "rdc/sso/mobdep_reviewreport.ashx",
            VIP_RDC_REGISTRATION_GET_EUA_PATH = "rdc/sso/mobdep_reggeteua.ashx";

    /**
     * -1 marks a status not yet known and 0–3 are the defined states; the constructor starts at
     * REGISTERED.
     */
    public static final int VIP_REGSTATUS_UNKNOWN = -1;
    public static final int VIP_REGSTATUS_DISABLED = 0;
    public static final int VIP_REGSTATUS_REGISTERED = 1;
    public static final int VIP_REGSTATUS_PENDING = 2;
    public static final int VIP_REGSTATUS_UNREGISTERED = 3;

    // a simple object Lock reference that can be used to synchronize access to vars.
    public static final Object
            LOCK = new Object();

    // vars
    public boolean
        debugMode;

    /**
     * Left null by the constructor, so it must be assigned before use.
     */
    public StringBuilder
        debugString;

    public String
        routing,
        requestor,
        userName,
        userEmail;

    public double
        depositLimit;

    public int
        registrationStatus,
        heldForReviewDepositCount;

    /**
     * Stored as a short and set to 100 by the constructor.
     */
    public short
        endorsementThreshold;

    public String
            htmlContent,
            visionApiUrl,
            visionApiKey;

    public boolean
        allowDepositsExceedingLimit,
        testMode;

    public ArrayList<String>
        endorsements;

    /**
     * Starts as VIP_ENDORSEMENT_TEST_NOT_TESTED until a test result is stored.
     */
    public ImageProcessing.IURearEndorsement
        iuRearEndorsement;

    /**
     * Not final, so it can be replaced with a new DepositItem, which points at the same fixed
     * image files.
     */
    public DepositItem
            item;

    /**
     * 0 together with a null disposition is the state before any deposit outcome is recorded.
     */
    public long
            depositId;

    public String
            depositDisposition,
            depositDispositionMessage;

    /**
     * The references are final, but the map contents stay mutable.
     */
    public final HashMap<String, String>
            dictErrorsFront,
            dictErrorsBack;

    /**
     * The holder class is initialised on its first use here, and the JVM runs that initialisation
     * once, so every caller gets the same instance; the public constructor can still create
     * separate ones.
     */
    public static DepositModel
    sharedInstance() { return DepositModelHolder.model; }

    // implementation
    public
    DepositModel() {
        routing = null;
        requestor = null;
        // Fixed sample defaults: this user, a limit of 5000, test mode on, and deposits above the
        // limit refused.
        userName = "Joe User";
        userEmail = "sample_user@mail.example";
        depositLimit = 5000;
        registrationStatus = VIP_REGSTATUS_REGISTERED;
        htmlContent = null;
        allowDepositsExceedingLimit = false;
        heldForReviewDepositCount = 0;
        testMode = true;
        endorsementThreshold = 100;
        visionApiUrl = null;
        visionApiKey =  null;
        endorsements = new ArrayList<String>();
        iuRearEndorsement = ImageProcessing.IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED;
        item = new DepositItem();
        depositId = 0;
        depositDisposition = null;
        depositDispositionMessage = null;

        // Keys are the result strings kept by DepositImage and values are message names ending in
        // v8. The six keys ending in "Usability" count as warnings, and the other fifteen count as
        // errors.
        dictErrorsFront = new HashMap<String, String>();
        dictErrorsFront.put("OutOfMemory", "OutOfMemoryv8");
        dictErrorsFront.put("SystemError", "SystemErrorv8");
        dictErrorsFront.put("ConnectionError", "ConnectionErrorv8");
        dictErrorsFront.put("FramingError", "FramingErrorv8");
        dictErrorsFront.put("FoldedCorners", "FoldedCornersv8");
        dictErrorsFront.put("TooDark", "TooDarkv8");
        dictErrorsFront.put("TooLight", "TooLightv8");
        dictErrorsFront.put("BelowMinSize", "BelowMinSizev8");
        dictErrorsFront.put("AboveMaxSize", "AboveMaxSizev8");
        dictErrorsFront.put("UndersizedImage", "UndersizedImagev8");
        dictErrorsFront.put("OversizedImage", "OversizedImagev8");
        dictErrorsFront.put("SpotNoise", "SpotNoisev8");
        dictErrorsFront.put("CropError", "CropErrorv8");
        dictErrorsFront.put("OutOfFocus", "OutOfFocusv8");
        // MICRLocate is the one shared code whose message differs by side: FrontMICRLocatev8 here
        // and BackMICRLocatev8 in the back table.
        dictErrorsFront.put("MICRLocate", "FrontMICRLocatev8");
        dictErrorsFront.put("DupSuspectUsability", "DupSuspectUsabilityv8");
        dictErrorsFront.put("DateUsability", "DateUsabilityv8");
        dictErrorsFront.put("SignatureUsability", "SignatureUsabilityv8");
        dictErrorsFront.put("PayeeUsability", "PayeeUsabilityv8");
        dictErrorsFront.put("PayorUsability", "PayorUsabilityv8");
        dictErrorsFront.put("MICRUsability", "MICRUsabilityv8");

        // The back table has eighteen codes and none ending in "Usability", so every back result
        // listed here counts as an error.
        dictErrorsBack= new HashMap<String, String>();
        dictErrorsBack.put("OutOfMemory","OutOfMemoryv8");
        dictErrorsBack.put("SystemError","SystemErrorv8");
        dictErrorsBack.put("ConnectionError","ConnectionErrorv8");
        // KeyValidation, RearEndorsement and OutOfScale appear only in the back table.
        dictErrorsBack.put("KeyValidation", "KeyValidationv8");
        dictErrorsBack.put("FramingError","FramingErrorv8");
        dictErrorsBack.put("FoldedCorners","FoldedCornersv8");
        dictErrorsBack.put("TooDark","TooDarkv8");
        dictErrorsBack.put("TooLight","TooLightv8");
        dictErrorsBack.put("BelowMinSize","BelowMinSizev8");
        dictErrorsBack.put("AboveMaxSize","AboveMaxSizev8");
        dictErrorsBack.put("UndersizedImage","UndersizedImagev8");
        dictErrorsBack.put("OversizedImage","OversizedImagev8");
        dictErrorsBack.put("SpotNoise","SpotNoisev8");
        dictErrorsBack.put("CropError","CropErrorv8");
        dictErrorsBack.put("OutOfFocus","OutOfFocusv8");
        dictErrorsBack.put("MICRLocate","BackMICRLocatev8");
        dictErrorsBack.put("RearEndorsement", "RearEndorsementv8");
        dictErrorsBack.put("OutOfScale","OutOfScalev8");
    }

    // singleton holder
    private static class
    DepositModelHolder {
        /**
         * Created when DepositModelHolder is first loaded, which happens on the first
         * sharedInstance() call.
         */
        public static DepositModel model = new DepositModel();
    }
}

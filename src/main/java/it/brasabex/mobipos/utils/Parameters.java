package it.brasabex.mobipos.utils;

/**
 * Interface fields are implicitly public static final.
 */
public interface Parameters {

    //COSTANTI PER SERVICE
    int SERVICE_CONDIVISIONE_SALE = 60995;
    /**
     * These ports, 60995 to 61000, are each bound by a separate listener, so values must stay
     * unique.
     */
    int SERVICE_KIOSK_MONITORING_LISTENER = 60996;
    int SERVICE_MONITOR_PRODUZIONE_LISTENER = 60997;
    int SERVICE_PUNTI_PREPARAZIONE_DISCOVERY = 60998;
    int SERVICE_PUNTI_PREPARAZIONE_LISTENER = 60999;
    int SERVICE_PRECONTO_REQUEST_SERVICE = 61000;

    //COSTANTI NOME XML
    String SH_MULTI_SELECT_CONTO = "multi_select_conto"; //SharedPrefs - Merge conto
    /**
     * These strings are SharedPreferences keys. Changing one leaves values stored under the old
     * key unreadable.
     */
    String SH_CALL_INCOMING = "incoming_call"; //SharedPrefs - Chiamata avvenuta in ingresso
    String SH_DEFAULT_PREPARAZIONE_CODE = "id_preparazione_code"; //SharedPrefs - Punto Preparazione Default
    String SH_LICENCE_FATTURE = "letto_fatture"; //SharedPrefs - Licence letta
    String SH_REWRITE_BAKUP = "REWRITE_BAKUP"; //SharedPrefs - Il bakup verrà riscritto su file
    String SH_SIZE_TEXT = "size_row_text"; //SharedPrefs - Dimensione del font
    String SH_LAST_OP_CASHER = "last_op_casher"; //SharedPrefs - Ultimo operatore utilizzato
    String SH_LAST_BACKUP_SAVE = "LAST_BACKUP_SAVE"; //SharedPrefs - Ultimo backup salvato
    String SH_GLORY_VERIFY = "check_glory_verify"; //SharedPrefs - Verifica connessione Glory
    String SH_LAST_NUMBER_SC_DIGITAL = "digital_sc"; //SharedPrefs - Conteggio Scottrinie digitali
    String SV_CASSETTO_ACTIVE = "cassetto_attivo"; //SharedPrefs - Cassetto attivo

    String SV_SHOW_TASITERA = "show_tastiera";
    String SV_LAST_DIALOG_ORDINI = "dialog_ordini";
    String SV_LAST_LOADED_SALA = "ULTIMA_SALA";

    //COSTANTI STATICHE
    String MTOKEN = "YOUR_MTOKEN"; //Chiave segreta zipped
    String STORED_TARA = "STORED_TARA";
    String AES_KEY = "YOUR_AES_KEY"; //AES Key
    String UTF8 = "utf-8"; //Encoding
    /*
     * Verifica con metodo locale
     * */
    int CDC_LOCAL_CHECK = -900;

    /*
     *REALI METODI SOCKET CASSA
     */

    /*
     ATTIVAZIONE E DEATTIVAZIONE PROCEDURA
     */
    int ENABLED = 1;
    int DISABLED = 0;

    /*
        SUCCESS: TUTTO OK.
        + rispondere con CDC_SUCCESS

        UNAUTORIZED = la licenza non è autorizzata
        + rispondere con CDC_UNAUTHORIZED


        EXCEPTION = stampare
        + rispondere con CDC_EXCEPTION <LOG>
     */
    int CDC_SUCCESS = 0;
    /**
     * Success is 0 and every failure here is negative. Values -12, -13 and -19 to -21 are not
     * taken in this list; new codes must not reuse taken values.
     */
    int CDC_UNAUTHORIZED = -1;
    int CDC_EXCEPTION = -2;

    /*
        CONNECTION ERROR = L'oggetto accessNumber non contiene tutti i dati ecc.
        + rispondere con CDC_CONNECTION_ERROR <LOG>

        NOT FOUND = RST: The object is not known.
        + rispondere con CDC_NOT_FOUND

     */
    int CDC_CONNECTION_ERROR = -3;
    int CDC_NOT_FOUND = -4;

    /*
        LIMIT ACTIVATIONS = Sono state eseguito troppe attivazioni.
        + rispondere con CDC_LIMIT_ACTIVATIONS <CHIEDERE ASSISTENZA>
     */

    int CDC_LIMIT_ACTIVATIONS = -5;


    /*
        GENERIC_ERROR = Errore generico
        + rispondere con CDC_GENERIC_ERROR <ERROR>

        INACTIVE = Licenza inattiva
        + rispondere con CDC_INACTIVE

        ALREADY_EXISTS = devi eseguire il login

     */
    int CDC_GENERIC_ERROR = -6;
    int CDC_INACTIVE = -7;
    int CDC_ALREADY_EXISTS = -8;

    /*
        CORRUPTED_FILE = File deals corrotto
        + rispondere con CDC_CORRUPTED_FILE

        ZIP_EXECPTION = I file deals.dat o license non sono corretti
        <LOG>
        + rispondere con CDC_ZIP_EXECPTION

        LOCK = è in corso l'aggiornamento, provare più tardi
        + rispondere con CDC_IS_LOCKED
     */
    int CDC_CORRUPTED_FILE = -9;
    int CDC_ZIP_EXECPTION = -10;
    int CDC_IS_LOCKED = -11;

    /**
     * Outside the sequential range, like CDC_LOCAL_CHECK.
     */
    int CDC_CANT_REFOUND = -555;

    /*
        CANNOT_COVER_OR_ROLL_PAPER = Non è possivibile alzare la cover/avanzare la carta.
        + riprova più tardi
     */
    int CDC_COVER_ROLLPAPER_ERROR = -14;

    /*
        PRINTER_OFFLINE Impossibile stampare
        la stampante è offline: se stamparo un documento riprovare più tardi.

     */
    int CDC_PRINTER_OFFLINE = -15;
    int CDC_NO_CASSIERI = -16;
    int CDC_NO_PUNTI_VENDITA = -17;
    int CDC_NO_PUNTI_CASSA = -18;
    int CDC_KITCHEN_MONITOR_ERROR = -22; //Impossibile connettersi o forse è spento il kitchen monitor
    int CDC_SERVER_ERROR = -23;

    //costanti per eleboratore Recovery

    String CASH_REGISTER_IS_ACTIVE = "CASH_REGISTER_IS_ACTIVE";

    //COSTANTI PER PREFERENZE DATABASE
    String RAGGRUPPA_PIETANZE = "RAGGRUPPA_PIETANZE";
    String RAGGRUPPA_VARIANTI = "RAGGRUPPA_VARIANTI";
    //tipo di scansione barcode
    int WEIGHT_BARCODE = 1;
    int PRICE_BARCODE = 2;
    /**
     * Key string, so its value must match wherever it is stored.
     */
    String ACTIVE_CONDIVIDI_SALE = "active_condividi_sale";

    public static final int TRM_REPORT_DEFAULT = 0;

    public static final int TRM_REPORT_FACTURA_SIMPLIFICADA = 1;

    public static final int TRM_REPORT_RICEVUTA_MALTA = 2;

    //LAYOUT CATENGORIE E SOTTOCATEORIE
    int CAT_LAYOUT_HORIZONTAL = 0;
    int CAT_LAYOUT_VERTICAL = 1;

    /**
     * Tags for who owns a bill: cashier, shared or remote.
     */
    int TAG_CONTO_CASSIERE = 0;
    int TAG_CONTO_CONDIVISO = 1;
    int TAG_CONTO_REMOTO = 2;

    /** COSTANTI COMUNICAZIONI INTERNE */
    int ACTION_EVENT_BUS_PRECONTO = 2;
    int ACTION_EVENT_BUS_NOTIFY_DELIVERY = 3;
    int ACTION_EVENT_BUS_NOTIFICA = 4;
    int ACTION_EVENT_BUS_OPERATORE = 5;
    int ACTION_EVENT_BUS_GLORY_HEARTBEAT = 6;
    int ACTION_EVENT_BUS_GLORY_DEPOSIT_MONITOR = 7;
    int ACTION_EVENT_BUS_STATUS_COMPLETE_AMOUNT = 8;
    int ACTION_EVENT_BUS_START_CHANGE_AMOUNT = 9;
    int ACTION_EVENT_BUS_CANCEL_AMOUNT = 10;
    int ACTION_EVENT_BUS_INVENTORY_CHECK = 11;
    int ACTION_EVENT_BUS_ERROR = 12;
    int ACTION_EVENT_BUS_WAITING_FOR_REMOVE = 13;
    int ACTION_EVENT_BUS_BANCONOTE_REMOVED = 14;
    int ACTION_EVENT_BUS_STATUS_RESETTING = 15;
    int ACTION_EVENT_BUS_STATUS_IDLE = 16;
    int ACTION_EVENT_BUS_STATUS_WAITING_CHANGE = 17;
    int ACTION_EVENT_BUS_REMOVED_VALIGIA = 18;
    int ACTION_EVENT_BUS_REMOVED_VALIGIA_AMOUNT = 19;
    int ACTION_EVENT_BUS_INSERTED_VALIGIA_AMOUNT = 20;
    int ACTION_EVENT_BUS_STATUS_VERIFICATION = 21;
    int ACTION_EVENT_BUS_OPEN_COVER = 22;
    /**
     * SaleService posts this in a RefreshUIEvent whenever a shared band starts or ends. Action
     * values are out of order but must stay distinct so receivers can tell them apart.
     */
    int ACTION_EVENT_BUS_NOTIFY_GESTIONE_SALE_UI = 23;
    int ACTION_EVENT_BUS_NOTIFY_KIOSK_SUPPORT_REQUEST_UI = 25;
    int ACTION_EVENT_BUS_NOTIFY_UPDATE_SYNC = 28;
    int ACTION_EVENT_BUS_NOTIFY_CLOSE_TAVOLO = 29;
    int ACTION_EVENT_BUS_STARTED = 50;
    int ACTION_INCOMING_CALL = 26;
    int ACTION_END_CALL = 27;

    //COSTANTI STATI GLORY
    int EVENT_REMOVED_BANCONOTE = 0x02;
    /**
     * EVENT_REMOVED_VALIGIA and EVENT_STATUS_COMPLETE_AMOUNT are both 0x15.
     * EVENT_REMOVED_BANCONOTE and EVENT_STATUS_START_CHANGE_AMOUNT are both 0x02. A single switch
     * cannot list both of a pair as cases.
     */
    int EVENT_REMOVED_VALIGIA = 0x15;
    int EVENT_STATUS_IDLE = 0x01;
    int EVENT_REMOVED_VALIGIA_MONETE = 0x49;
    int EVENT_STATUS_COMPLETE_AMOUNT = 0x15;
    int EVENT_STATUS_CHANGE_AMOUNT = 0x03;
    int EVENT_STATUS_RESETTING = 0x08;
    int EVENT_STATUS_CANCEL_AMOUNT = 0x09;
    int EVENT_STATUS_START_CHANGE_AMOUNT = 0x02;

    //COSTANTI DI OPERAZIONE RESOCONTO TAVOLO
    int GEST_SALE_FUNC_NOTHING = 0;
    int GEST_SALE_FUNC_SVUOTA = 1;
    int GEST_SALE_FUNC_DIVIDI = 2;
    int GEST_SALE_FUNC_UNISCI = 3;
    int GEST_SALE_FUNC_PRENOTA = 4;
    int GEST_SALE_FUNC_SPOSTA = 5;
    int GEST_SALE_FUNC_INFO = 6;//solo pietanze
    int GEST_SALE_FUNC_SVUOTA_TUTTO = 7;
    /**
     * Unlike the others, this is not an operation picked by the user.
     */
    int GEST_SALE_RESOCONTO_TAV = 8; //tavola dia resoconto svuota tavolo

    //COSTANTI PER PRESENTATION DISPLAY
    public static final int PRESENTATION_DISPLAY_MODE_FULL = 0;
    public static final int PRESENTATION_DISPLAY_MODE_SLIDER = 1;
    public static final int PRESENTATION_DISPLAY_MODE_COMPACT = 2;

    /** COSTANTI TIEMOUT */
    int TIME_HEARTBEAT_GLORY = 180000;

    /** COSTANTI UNIVISCI SPORTA SALE */
    String SRZ_VERSIONE_AXON = "SRZ_VERSIONE_AXON";
    String SRZ_OBJ_TAVOLO = "SRZ_OBJ_TAVOLO";
    /**
     * The value says SALECTED while the name says SELECTED. The value is what gets matched, so it
     * must not be changed alone.
     */
    String SRZ_OBJ_SALA_SELECTED = "SRZ_OBJ_SALA_SALECTED";
    String SRZ_OBJ_TAVOLO_SELECTED = "SRZ_OBJ_TAVOLO_SALECTED";
    String SRZ_OBJ_CASSIERE = "SRZ_OBJ_CASSIERE";
    String SRZ_COME_FROM_ANOTHER_TAVOLO = "SRZ_COME_FROM_ANOTHER_TAVOLO";
    String SRZ_OPEN_ASPORTO = "SRZ_OPEN_ASPORTO";
    String INTENT_COME_FROM_LOGIN = "come_from_login";
    String COME_FROM_GESTIONE_SALE = "COME_FROM_GESTIONE_SALE";
    String COME_FROM_TAVOLO = "COME_FROM_TAVOLO";

    /** FLAG MODALITA' */
    boolean DEBUG_MODE = false;
    /**
     * Flags fixed at compile time. Code guarded by a false constant is still compiled but never
     * runs.
     */
    boolean DELETE_FILE = true;
    boolean FORCE_NO_DELETE_FILE_INDEBUG = false;
    int TIPO_ANNULLO_OPERAZIONE = 0;
    int TIPO_ANNULLO_CONTI = 1;
    String NO_BALANCE = "NO_BALANCE";


    /** Chiavi utilizzate per lo scambio dei messaggi tra server e client */
    String SCK_INCOMING_CALL_REQUEST = "INCOMING_CALL_REQUEST";
    /**
     * Request and response keys come in pairs, and both ends must use the same strings.
     */
    String SCK_INCOMING_CALL_RESPONSE = "INCOMING_CALL_RESPONSE";
    String SCK_END_CALL_REQUEST = "END_CALL_REQUEST";
    String SCK_END_CALL_RESPONSE = "END_CALL_RESPONSE";
}

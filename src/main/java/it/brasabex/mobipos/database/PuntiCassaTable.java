/*
 * Defines the SQLite table that holds one configuration row per cash point, and converts between
 * three forms of that row: server JSON, the database row, and a PuntoCassa object.
 * createTableScript and createIndex produce the schema statements. createResyncContentValues turns
 * a Gson JsonObject into ContentValues, mapping 0/1 integers to booleans and filling defaults for
 * keys the payload may lack. createQueryDeleteWhereIdNotIn removes rows absent from a server id
 * list. select and cursor read rows back, with cursor handing the device-specific column groups to
 * private builders that return null when a group is not configured.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import it.brasabex.eletronicpayment.sumup.models.SumupConfiguration;
import it.brasabex.mobipos.epayments.argentea.ArgenteaAmoneyBPE;
import it.brasabex.mobipos.epayments.argentea.ArgenteaAmoneyPay;
import it.brasabex.mobipos.epayments.argentea.ArgenteaAmoneySatisPay;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CashLogyConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CashMaticConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.SafeMoneyConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.VneConfiguration;
import it.brasabex.mobipos.models.configurazione.pos.AbstractPosConfiguration;
import it.brasabex.mobipos.models.configurazione.pos.EPay17;
import it.brasabex.mobipos.models.configurazione.puntocassa.ScontrinoDigitaleSelfOrderConfig;
import it.brasabex.mobipos.models.model.ModelloBP;
import it.brasabex.mobipos.models.model.ModelloCassetto;
import it.brasabex.mobipos.models.model.ModelloPos;
import it.brasabex.utilslibrary.Utils;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extends BaseColumns so that _ID names the primary-key column. Every field is an implicit public
 * static final constant. The interface itself is package-private, so only code in this package can
 * use these names and helpers. The private static builder methods near the end rely on private
 * interface methods, which Java allows from version 9.
 */
interface PuntiCassaTable extends BaseColumns {

    /**
     * Single source of the table name, shared by the create script, the delete query, select() and
     * the three index statements, so renaming the table only touches this constant.
     */
    String TABLE_NAME = "tb_punti_cassa";
    String CL_ID_NEGOZIO = "id_negozio";
    String CL_DESCRIZIONE = "descrizione";
    String CL_ID_MODELLO_ECR = "id_modello_ecr";
    String CL_IP_ADDRESS = "ip_address";
    String CL_GIORNALIERO_REPARTI = "giornaliero_reparti";
    String CL_GIORNALIERO_IVA = "giornaliero_iva";
    String CL_GIORNALIERO_FINANZIARI = "giornaliero_finanziari";
    String CL_SERIE_FATTURA = "serie_fattura";
    String CL_ID_LISTINO_VENDITA = "id_listino_vendita";
    String CL_CODICI_BILANCIA = "codici_bilancia";
    String CL_GESTIONE_DISPLAY = "gestione_display";
    String CL_CATEGORY_DEFAULT = "categoria_default";
    /**
     * Filled from the JSON flag of the same name as a boolean during resync, but cursor() never
     * reads it, so it does not reach the PuntoCassa object.
     */
    String CL_CONTO_UNO_DEFAULT = "conto_uno_default";

    /**
     * Preconto, fattura and tallon printers each use a model-id column paired with a TEXT address
     * column. Resync stores the ids through getAsShort and cursor() reads them back with getInt.
     */
    String CL_ID_MODELLO_PRECONTO = "id_modello_preconto";
    String CL_IP_ADDRESS_PRECONTO = "ip_address_preconto";
    String CL_ID_MODELLO_FATTURA = "id_modello_fattura";
    String CL_IP_ADDRESS_FATTURA = "ip_address_fattura";
    String CL_ID_MODELLO_TALLON = "id_modello_tallon";
    String CL_IP_ADDRESS_TALLON = "ip_address_tallon";


    /**
     * Like CL_CONTO_UNO_DEFAULT, this boolean is written during resync but not read by cursor().
     */
    String CL_FUNZIONE_SUBTOTALE = "funzione_subtotale";
    String CL_TASTI_CATEGORIE = "tasti_categorie";
    String CL_ID_IVA_COPERTO = "id_iva_coperto";
    String CL_ID_IVA_SERVIZIO = "id_iva_servizio";
    /**
     * The only column declared DOUBLE in the create script (placeholder {25}). Resync reads it
     * with getAsDouble and cursor() reads it with getDouble, so fractional values survive the
     * round trip.
     */
    String CL_SERVIZIO = "servizio";

    String CL_SERVER_ANDROID = "server_android";
    String CL_STAMPA_NUMERO_TICKET = "stampa_numero_ticket";
    /**
     * Filled from the JSON key acq_peso_diretto, not from a key matching the column name.
     */
    String CL_TIPO_ACQUISIZIONE_PESO = "tipo_acquisizione_peso";

    String CL_IP_BILANCIA = "ip_bilancia";
    String CL_PORTA_BILANCIA = "porta_bilancia";

    String CL_FUNZIONE_PRECONTO = "funzione_preconto";
    String CL_IP_PUNTO_CASSA = "ip_punto_cassa";
    String CL_PORTA_CONDIVISIONE_CONTI = "porta_condivisione_conti";

    /**
     * The column text ip_gestione_scarto differs from the constant's wording, and resync fills it
     * from the JSON key ip_modello_scarto. Keep the three spellings apart when editing.
     */
    String CL_ID_MODELLO_GESTIONE_SCARTO = "id_modello_gestione_scarto";
    String CL_IP_ADDRESS_GESTIONE_SCARTO = "ip_gestione_scarto";

    String CL_PORTA_GESTIONE_OPERATORI = "porta_gestione_operatori";
    String CL_DISPLAY_BILANCIA = "display_bilancia";
    String CL_BARCODE_CODICI_BILANCIA = "barcode_codici_bilancia";
    String CL_WAITING_TIME_BILANCIA = "waiting_time_bilancia";

    String CL_AGG_STATO_TAVOLO_CHIUSURA_CONTO = "agg_stato_tavolo_chiusura_conto";

    String CL_VISUALIZZA_PREFERITI = "visualizza_preferiti";

    String CL_BLOCCA_SCONTRINO = "blocca_scontrino";
    String CL_REPORT_ECR_TERMICA = "report_ecr_termica";
    String CL_STAMPA_SITUAZIONE_PUNTI = "stampa_situazione_punti";

    /**
     * The drawer columns are shared by every drawer model, and createAbstractDrawer gives them
     * model-specific roles. For example, SAFE_MONEY reads the password column as a PIN and the
     * username column as an API key, while CASHMATIC, CIMA and PAGAMICO read only the password.
     */
    String CL_ID_MODELLO_CASSETTO = "id_modello_cassetto";
    String CL_IP_MODELLO_CASSETTO = "ip_modello_cassetto";
    String CL_USERNAME_CASSETTO = "username_cassetto";
    String CL_PASSWORD_CASSETTO = "password_cassetto";
    /**
     * The constant name, the stored column name versamenti_cassetto and the JSON key
     * glory_fondo_mode all differ. Resync stores the raw short value, and the Glory branch of
     * createAbstractDrawer treats only the value 1 as true.
     */
    String CL_GLORY_FONDO_MODE = "versamenti_cassetto";

    /**
     * Resync fills this from the JSON key cassetto_automatico_porta. Only the Glory and LOGY
     * drawer branches read it.
     */
    String CL_PORTA_MODELLO_CASSETTO = "porta_modello_cassetto";
    String CL_GLORY_HEARTBEAT = "glory_heartbeat";
    /**
     * Resync fills this from cassetto_automatico_abbina_apri_cassetto. Every drawer branch in
     * createAbstractDrawer passes it through as an int.
     */
    String CL_FUNZIONI_CASSETTO_AUTOMATICO = "cassetto_automatico_apri_cassetto";

    String CL_COPIA_SCONTRINO_PRECONTO = "copia_scontrino_preconto";
    String CL_LOCAL_BACKUP = "local_backup";
    String CL_VISUALIZZA_TASTO_CONTANTI = "visualizza_tasto_contanti";
    String CL_VISUALIZZA_TASTO_SUBTOTALE= "visualizza_tasto_subtotale";

    String CL_SERIE_FATTURA_DIRETTA = "serie_fattura_diretta";
    String CL_ALERT_TRASMISSIONI_TELEMATICHE = "alert_trasmissioni_telematiche";
    String CL_NUMERAZIONE_FATTURA_STP = "numerazione_fattura_stp";

    String CL_STAMPA_REPORT_CORRISPETTIVI_RF = "stampa_report_corrispettivi_rf";
    String CL_STAMPA_REPORT_ALIQUOTEIVA_RF = "stampa_report_aliquoteiva_rf";
    String CL_STAMPA_REPORT_CASSIERI_RF = "stampa_report_cassieri_rf";
    String CL_STAMPA_REPORT_CATEGORIE_RF = "stampa_report_categorie_rf";

    String CL_GESTIONE_ASPORTO = "gestione_asporto";
    String CL_ID_LISTINO_ASPORTO = "id_listino_asporto";
    String CL_ID_IVA_ASPORTO = "id_iva_asporto";

    String CL_STAMPA_BARCODE_SCONTRINO = "barcode_scontrino";

    String CL_NOTIFICHE_PRECONTO = "notifiche_preconto";
    String CL_AUTOCLOSE_NOTIFICHE_PRECONTO = "autoclose_notifiche_preconto";

    String CL_CATEGORIE_IVA_ASPORTO = "categorie_iva_asporto";
    String CL_FATTURA_PROFORMA = "fattura_proforma";

    String CL_TIPO_AVVIO_RISTORAZIONE = "tipo_avvio_ristorazione";
    String CL_CONTO_ROMANA = "conto_romana";

    String CL_TRASMISSIONE_CHIUSURE_FISCALI_CLOUD = "trasmissione_chiusure_fiscali_cloud";

    String CL_STAMPA_ASSOCIA_CLIENTE = "stampa_associa_cliente";

    /**
     * The POS group is read by createAbstractPos, which also takes the BPE port column for the
     * Ingenico/Verifone models and the POS17 id columns for the EPay17 models.
     */
    String CL_ID_MODELLO_POS = "id_modello_pos";
    String CL_IP_MODELLO_POS = "ip_modello_pos";
    String CL_PORTA_MODELLO_POS = "porta_modello_pos";
    String CL_ID_TERMINALE_POS = "id_terminale_pos";

    /**
     * The presentation display settings are stored as shorts in resync and read back as plain ints
     * without interpretation.
     */
    String CL_PRESENTATION_DISPLAY = "presentation_display";

    String CL_PRESENTATION_DISPLAY_MODE = "presentation_display_mode";
    String CL_PRESENTATION_DISPLAY_QUADRANT = "presentation_display_quadrant";
    String CL_PRESENTATION_DISPLAY_AUTOHIDE = "presentation_display_autohide";

    String CL_STAMPA_ORDINE_ESTORE = "stampa_ordine_estore";
    String CL_ID_MODELLO_ESTORE = "id_modello_estore";
    String CL_IP_MODELLO_ESTORE = "ip_modello_estore";
    String CL_COPIE_ESTORE = "copie_estore";
    /**
     * The two sleep columns are filled from the JSON keys spooler_request_estore and
     * orders_request_estore, stored as ints.
     */
    String CL_SLEEP_SPOOLER_ESTORE = "sleep_spooler_estore";
    String CL_SLEEP_NEWORDERS_ESTORE = "sleep_neworders_estore";

    String CL_VENDITA_SERVIZI_IMPORTO_ZERO = "vendita_servizi_importo_zero";

    String CL_RAGGRUPPA_VENDITA_VOCE_GENERICA = "raggruppa_vendita_voce_generica";
    String CL_DESCRIZIONE_VOCE_GENERICA = "descrizione_voce_generica";
    String CL_ID_IVA_VOCE_GENERICA = "id_iva_voce_generica";

    /**
     * Meal-voucher device group. A model id of 0 makes createAmoneyBPE return null; any other id
     * builds an ArgenteaAmoneyBPE from the address, port and the three Argentea text columns
     * below.
     */
    String CL_ID_MODELLO_BP = "id_modello_bp";
    String CL_IP_MODELLO_BP = "ip_modello_bp";
    String CL_PORTA_MODELLO_BP = "porta_modello_bp";
    /**
     * Argentea RUPP, merchant server and key are required JSON strings in resync, so a payload
     * lacking any of them fails before the row is written.
     */
    String CL_ARGENTEA_RUPP = "argentea_rupp";

    String CL_ARGENTEA_MERCHANT_SERVER = "argentea_merchant_server";
    String CL_ARGENTEA_KEY = "argentea_key";
    String CL_LOTTERIA_SCONTRINI = "lotteria_scontrini";
    String CL_XML70  = "xml70";
    String CL_ARROTONDAMENTO = "arrotondamento";

    String CL_ARGENTEA_PORTA_BPE = "argentea_porta_bpe";

    String CL_STAMPA_RICEVUTA_POS = "stampa_ricevuta_pos";

    String CL_COPIE_RICEVUTE_POS = "copie_ricevuta_pos";

    /**
     * Resync fills this from argentea_satispay as a short. createAmoneySatispay treats 0 as
     * disabled and any other value as enabled, so for example 2 also builds a Satispay
     * configuration.
     */
    String CL_SATISPAY_ACTIVE = "satispay_attivo";
    String CL_SATISPAY_IP_ROUTER = "ip_satispay_router";
    String CL_SATISPAY_PORTA_ROUTER = "porta_satispay_router";
    String CL_SATISPAY_RUPP  = "rupp_satispay";
    String CL_SATISPAY_TYPE_QRCODE = "type_qrcode_satispay";
    String CL_SATISPAY_STAMPA_RICEVUTE = "satispay_stampa_ricevute";
    String CL_SATISPAY_COPIE_RICEVUTE = "satispay_copie_ricevute";

    /**
     * In COLUMNS these two entries appear in swapped order relative to the create script. Both are
     * INTEGER, and cursor() looks columns up by name, so the order does not change what is read.
     */
    String CL_VAI_SALA_COMANDA = "comanda_vai_sale";
    String CL_STAMPA_TALLON_SPOSTA_TAVOLO = "stampa_tallon_sposta_tavolo";

    /**
     * Passed to EPay17 for the APOLLO, PROTOCOLLO_17 and SUMUP POS models. Resync reads them from
     * the ingenico17_* keys and falls back to empty strings when the keys are absent.
     */
    String CL_ID_CASSA_POS17 = "id_cassa_pos17";
    String CL_ID_DEVICE_POS17 = "id_device_pos17";

    /**
     * From this column onward, resync treats JSON keys as optional and uses has() with a default,
     * in contrast to the required keys above.
     */
    String CL_TERMICA_TALLON_BARCODE = "ecr_termica_tallon_barcode";
    String CL_TERMICA_TALLON_BARCODE_GENERICO = "ecr_termica_barcode_generico";
    String CL_INFO_COMANDA = "informazioni_aggiuntive_comanda";
    String CL_TRASFORMA_ELIMINA_RIGO_COMMENTO = "trasforma_elimina_rigo_commento";
    /**
     * The stored name says servizio while the JSON key read by resync is
     * server_punti_preparazione.
     */
    String CL_SERVIZIO_PUNTI_PREPARAZIONE = "servizio_punti_preparazione";
    String CL_AVANZA_TURNO_COMANDA = "avanza_turni_automatico_stampa_comanda";
    String CL_RAGRUPPA_MOVIMENTI = "raggruppa_movimenti_order";
    String CL_DESCRIZIONE_TURNO_IMMEDIATO = "descrizione_turno_immediato";
    /**
     * Only the PAGAMICO drawer branch reads these two columns; it compares the first against 1 to
     * obtain a boolean.
     */
    String CL_POS_CASHDRAWER = "cassetto_automatico_pos";
    String CL_COPIE_POS_CASHDRAWER = "cassetto_automatico_pos_copie";
    /**
     * Holds JSON array text. cursor() parses it with new JSONArray, so the stored value must be
     * valid array syntax, which is why resync defaults it to the text of an empty JSONArray.
     */
    String CL_CANALI_ESTORE = "canali_estore";

    String CL_SCONTRINO_DIGITALE = "scontrino_digitale";
    /**
     * Self-order receipt group. An id of 0 makes createConfigSelfOrder return null instead of
     * building a ScontrinoDigitaleSelfOrderConfig.
     */
    String CL_ID_MODELLO_ECR_SELFORDER = "id_modello_ecr_selforder";
    String CL_IP_MODELLO_ECR_SELFORDER = "ip_modello_ecr_selforder";
    String CL_MODE_SCONTRINO_DIGITALE_SELFORDER = "mode_scontrino_digitale_selforder";

    String CL_PAYME_STOREID = "payme_store_id";
    String CL_PAYME_TERMID = "payme_term_id";

    String CL_TESTO_ELIMINA_CODE = "testo_elimina_code";
    String CL_HEADER_ELIMINA_CODE = "header_elimina_code";

    String CL_METODO_STAMPA_COMANDA = "metodo_stampa_comanda";
    String CL_GESTIONE_DISPLAY_ESTERNO = "display_esterno";

    String CL_VISUALIZZA_TASTO_CARTE = "show_carte";

    String CL_STAMPA_REPORT_PRODOTTI_RF = "rf_report_prodotti";
    String CL_STAMPA_REPORT_CAMERIERI_RF = "rf_report_camerieri";

    String CL_RILEVAZIONE_PRESENZE = "rilevazione_presenze";
    String CL_ELIMINA_CODE = "elimina_code";
    String CL_STAMPA_COMANDA_ASPORTO_AUTOMATICA = "stampa_comanda_asporto_automatica";
    String CL_PRESA_COMANDA_LISTINO_SALA = "presa_comanda_listino_sala";
    String CL_USA_ALTRI_PAGAMENTI_CASSETTO = "cassetto_automatico_altri_pagamenti";
    /**
     * This column name is camelCase, unlike the others. The identical JSON key and the string used
     * in queries must keep that exact casing.
     */
    String CL_VARIANTI_MAGAZZINO = "variantiMagazzino";
    String CL_SERVER_RING = "app_ring";

    String CL_NODO_RECOVERY_SALE = "nodo_recovery_condivisione_sale";
    /**
     * Holds whatever string the server sends (empty by default). cursor() hands it, together with
     * the row id, to PuntoCassa.SumupConfigurationfromDbString.
     */
    String CL_SUMUP_CONFIG = "sumup_config";

    String CL_SERIE_NOTA_CREDITO = "serie_nota_credito";

    String CL_TIPO_MASSIMO_ORDINABILE_ASPORTO = "gestione_massimo_ordinabile";

    String CL_REPORT_VALORI_NUTRIZIONALI_CHANNELS = "report_valori_nutrizionali_channels";
    String CL_REPORT_VALORI_NUTRIZIONALI_CASSA = "report_valori_nutrizionali_cassa";

    String CL_SATISPAY_FATTURE = "satispay_fatture";
    /**
     * The create script gives this column DEFAULT 0, but resync always writes it explicitly and
     * uses 1 when show_divisione_conto is missing. Rows created through resync therefore default
     * to 1, and only inserts that omit the column get 0.
     */
    String CL_VISUALIZZA_TASTO_DIVISIONE_CONTO = "show_divisione_conto";

    /**
     * Projection list of column names. Its order differs in places from the create script, for
     * example the three giornaliero columns, and some estore entries appear more than once.
     * Consumers that address columns by name, as cursor() does, are unaffected by position.
     */
    String[] COLUMNS = new String[]{
            BaseColumns._ID,
            CL_ID_NEGOZIO,
            CL_DESCRIZIONE,
            CL_ID_MODELLO_ECR,
            CL_IP_ADDRESS,
            CL_GIORNALIERO_REPARTI,
            CL_GIORNALIERO_FINANZIARI,
            CL_GIORNALIERO_IVA,
            CL_SERIE_FATTURA,
            CL_ID_LISTINO_VENDITA,
            CL_CODICI_BILANCIA,
            CL_GESTIONE_DISPLAY,
            CL_CATEGORY_DEFAULT,
            CL_CONTO_UNO_DEFAULT,
            CL_ID_MODELLO_PRECONTO,
            CL_IP_ADDRESS_PRECONTO,
            CL_ID_MODELLO_FATTURA,
            CL_IP_ADDRESS_FATTURA,
            CL_ID_MODELLO_TALLON,
            CL_IP_ADDRESS_TALLON,
            CL_FUNZIONE_SUBTOTALE,
            CL_TASTI_CATEGORIE,
            CL_ID_IVA_COPERTO,
            CL_ID_IVA_SERVIZIO,
            CL_SERVIZIO,
            CL_SERVER_ANDROID,
            CL_STAMPA_NUMERO_TICKET,
            CL_TIPO_ACQUISIZIONE_PESO,
            CL_IP_BILANCIA,
            CL_PORTA_BILANCIA,
            CL_FUNZIONE_PRECONTO,
            CL_IP_PUNTO_CASSA,
            CL_PORTA_CONDIVISIONE_CONTI,
            CL_ID_MODELLO_GESTIONE_SCARTO,
            CL_IP_ADDRESS_GESTIONE_SCARTO,
            CL_PORTA_GESTIONE_OPERATORI,
            CL_DISPLAY_BILANCIA,
            CL_BARCODE_CODICI_BILANCIA,
            CL_WAITING_TIME_BILANCIA,
            CL_AGG_STATO_TAVOLO_CHIUSURA_CONTO,
            CL_VISUALIZZA_PREFERITI,
            CL_BLOCCA_SCONTRINO,
            CL_REPORT_ECR_TERMICA,
            CL_STAMPA_SITUAZIONE_PUNTI,
            CL_ID_MODELLO_CASSETTO,
            CL_IP_MODELLO_CASSETTO,
            CL_USERNAME_CASSETTO,
            CL_PASSWORD_CASSETTO,
            CL_GLORY_FONDO_MODE,
            CL_COPIA_SCONTRINO_PRECONTO,
            CL_LOCAL_BACKUP,
            CL_VISUALIZZA_TASTO_CONTANTI,
            CL_VISUALIZZA_TASTO_SUBTOTALE,
            CL_SERIE_FATTURA_DIRETTA,
            CL_ALERT_TRASMISSIONI_TELEMATICHE,
            CL_NUMERAZIONE_FATTURA_STP,
            CL_STAMPA_REPORT_CORRISPETTIVI_RF,
            CL_STAMPA_REPORT_ALIQUOTEIVA_RF,
            CL_STAMPA_REPORT_CASSIERI_RF,
            CL_STAMPA_REPORT_CATEGORIE_RF,
            CL_GESTIONE_ASPORTO,
            CL_ID_LISTINO_ASPORTO,
            CL_ID_IVA_ASPORTO,
            CL_STAMPA_BARCODE_SCONTRINO,
            CL_NOTIFICHE_PRECONTO,
            CL_AUTOCLOSE_NOTIFICHE_PRECONTO,
            CL_CATEGORIE_IVA_ASPORTO,
            CL_FATTURA_PROFORMA,
            CL_TIPO_AVVIO_RISTORAZIONE,
            CL_CONTO_ROMANA,
            CL_TRASMISSIONE_CHIUSURE_FISCALI_CLOUD,
            CL_STAMPA_ASSOCIA_CLIENTE,
            CL_ID_MODELLO_POS,
            CL_IP_MODELLO_POS,
            CL_PORTA_MODELLO_POS,
            CL_ID_TERMINALE_POS,
            CL_PRESENTATION_DISPLAY,
            CL_PRESENTATION_DISPLAY_MODE,
            CL_PRESENTATION_DISPLAY_QUADRANT,
            CL_PRESENTATION_DISPLAY_AUTOHIDE,
            CL_STAMPA_ORDINE_ESTORE,
            CL_ID_MODELLO_ESTORE,
            CL_IP_MODELLO_ESTORE,
            CL_STAMPA_ORDINE_ESTORE,
            CL_ID_MODELLO_ESTORE,
            CL_IP_MODELLO_ESTORE,
            CL_COPIE_ESTORE,
            CL_SLEEP_SPOOLER_ESTORE,
            CL_SLEEP_NEWORDERS_ESTORE,
            CL_VENDITA_SERVIZI_IMPORTO_ZERO,
            CL_RAGGRUPPA_VENDITA_VOCE_GENERICA,
            CL_DESCRIZIONE_VOCE_GENERICA,
            CL_ID_IVA_VOCE_GENERICA,
            CL_ID_MODELLO_BP,
            CL_IP_MODELLO_BP,
            CL_PORTA_MODELLO_BP,
            CL_ARGENTEA_RUPP,
            CL_ARGENTEA_MERCHANT_SERVER,
            CL_ARGENTEA_KEY,
            CL_LOTTERIA_SCONTRINI,
            CL_XML70,
            CL_ARROTONDAMENTO,
            CL_ARGENTEA_PORTA_BPE,
            CL_STAMPA_RICEVUTA_POS,
            CL_COPIE_RICEVUTE_POS,
            CL_FUNZIONI_CASSETTO_AUTOMATICO,
            CL_GLORY_HEARTBEAT,
            CL_PORTA_MODELLO_CASSETTO,
            CL_SATISPAY_ACTIVE,
            CL_SATISPAY_IP_ROUTER,
            CL_SATISPAY_PORTA_ROUTER,
            CL_SATISPAY_RUPP,
            CL_SATISPAY_TYPE_QRCODE,
            CL_SATISPAY_STAMPA_RICEVUTE,
            CL_SATISPAY_COPIE_RICEVUTE,
            CL_STAMPA_TALLON_SPOSTA_TAVOLO,
            CL_VAI_SALA_COMANDA,
            CL_ID_CASSA_POS17,
            CL_ID_DEVICE_POS17,
            CL_TERMICA_TALLON_BARCODE,
            CL_TERMICA_TALLON_BARCODE_GENERICO,
            CL_INFO_COMANDA,
            CL_TRASFORMA_ELIMINA_RIGO_COMMENTO,
            CL_SERVIZIO_PUNTI_PREPARAZIONE,
            CL_AVANZA_TURNO_COMANDA,
            CL_RAGRUPPA_MOVIMENTI,
            CL_DESCRIZIONE_TURNO_IMMEDIATO,
            CL_POS_CASHDRAWER,
            CL_COPIE_POS_CASHDRAWER,
            CL_CANALI_ESTORE,
            CL_SCONTRINO_DIGITALE,
            CL_ID_MODELLO_ECR_SELFORDER,
            CL_IP_MODELLO_ECR_SELFORDER,
            CL_MODE_SCONTRINO_DIGITALE_SELFORDER,
            CL_PAYME_STOREID,
            CL_PAYME_TERMID,
            CL_TESTO_ELIMINA_CODE,
            CL_HEADER_ELIMINA_CODE,
            CL_METODO_STAMPA_COMANDA,
            CL_GESTIONE_DISPLAY_ESTERNO,
            CL_VISUALIZZA_TASTO_CARTE,
            CL_STAMPA_REPORT_PRODOTTI_RF,
            CL_STAMPA_REPORT_CAMERIERI_RF,
            CL_RILEVAZIONE_PRESENZE,
            CL_ELIMINA_CODE,
            CL_STAMPA_COMANDA_ASPORTO_AUTOMATICA,
            CL_PRESA_COMANDA_LISTINO_SALA,
            CL_USA_ALTRI_PAGAMENTI_CASSETTO,
            CL_VARIANTI_MAGAZZINO,
            CL_SERVER_RING,
            CL_NODO_RECOVERY_SALE,
            CL_SUMUP_CONFIG,
            CL_SERIE_NOTA_CREDITO,
            CL_TIPO_MASSIMO_ORDINABILE_ASPORTO,
            CL_REPORT_VALORI_NUTRIZIONALI_CHANNELS,
            CL_REPORT_VALORI_NUTRIZIONALI_CASSA,
            CL_SATISPAY_FATTURE,
            CL_VISUALIZZA_TASTO_DIVISIONE_CONTO
    };

    /**
     * Builds the CREATE TABLE statement with java.text.MessageFormat. Argument N after TABLE_NAME
     * replaces placeholder {N}, so each column's SQL type is set by its position in the argument
     * list. For example, {3} is descrizione as TEXT and {25} is servizio as DOUBLE. Adding a
     * column means appending a new placeholder and a matching argument in the same slot. Inserting
     * one in the middle shifts every later type onto the wrong column.
     */
    static String createTableScript() {
        // MessageFormat treats single quotes in a pattern as escape characters. Any literal SQL
        // added here, such as a quoted default value, would need doubled quotes or it would
        // disappear from the output. Each string argument is inserted unchanged. Columns {136} to
        // {148} and the last two carry DEFAULT 0, so a plain INSERT that omits them still
        // satisfies NOT NULL.
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY," +
                        "{2} INTEGER NOT NULL," +
                        "{3} TEXT NOT NULL," +
                        "{4} INTEGER NOT NULL," +
                        "{5} TEXT NOT NULL," +
                        "{6} INTEGER NOT NULL," +
                        "{7} INTEGER NOT NULL," +
                        "{8} INTEGER NOT NULL," +
                        "{9} TEXT NOT NULL," +
                        "{10} INTEGER NOT NULL," +
                        "{11} INTEGER NOT NULL," +
                        "{12} INTEGER NOT NULL," +
                        "{13} INTEGER NOT NULL," +
                        "{14} INTEGER NOT NULL," +
                        "{15} INTEGER NOT NULL," +
                        "{16} TEXT NOT NULL," +
                        "{17} INTEGER NOT NULL," +
                        "{18} TEXT NOT NULL," +
                        "{19} INTEGER NOT NULL," +
                        "{20} TEXT NOT NULL," +
                        "{21} INTEGER NOT NULL," +
                        "{22} INTEGER NOT NULL," +
                        "{23} INTEGER NOT NULL," +
                        "{24} INTEGER NOT NULL," +
                        "{25} DOUBLE NOT NULL," +
                        "{26} INTEGER NOT NULL," +
                        "{27} INTEGER NOT NULL," +
                        "{28} INTEGER NOT NULL," +
                        "{29} TEXT NOT NULL," +
                        "{30} INTEGER NOT NULL," +
                        "{31} INTEGER NOT NULL," +
                        "{32} TEXT NOT NULL," +
                        "{33} INTEGER NOT NULL," +
                        "{34} INTEGER NOT NULL," +
                        "{35} TEXT NOT NULL," +
                        "{36} INTEGER NOT NULL," +
                        "{37} INTEGER NOT NULL," +
                        "{38} INTEGER NOT NULL," +
                        "{39} INTEGER NOT NULL," +
                        "{40} INTEGER NOT NULL," +
                        "{41} INTEGER NOT NULL," +
                        "{42} INTEGER NOT NULL," +
                        "{43} INTEGER NOT NULL," +
                        "{44} INTEGER NOT NULL," +
                        "{45} INTEGER NOT NULL," +
                        "{46} TEXT NOT NULL," +
                        "{47} TEXT NOT NULL," +
                        "{48} TEXT NOT NULL," +
                        "{49} INTEGER NOT NULL," +
                        "{50} INTEGER NOT NULL," +
                        "{51} INTEGER NOT NULL," +
                        "{52} INTEGER NOT NULL," +
                        "{53} INTEGER NOT NULL," +
                        "{54} TEXT NOT NULL," +
                        "{55} INTEGER NOT NULL," +
                        "{56} INTEGER NOT NULL," +
                        "{57} INTEGER NOT NULL," +
                        "{58} INTEGER NOT NULL," +
                        "{59} INTEGER NOT NULL," +
                        "{60} INTEGER NOT NULL," +
                        "{61} INTEGER NOT NULL," +
                        "{62} INTEGER NOT NULL," +
                        "{63} INTEGER NOT NULL," +
                        "{64} INTEGER NOT NULL," +
                        "{65} INTEGER NOT NULL," +
                        "{66} INTEGER NOT NULL," +
                        "{67} TEXT NOT NULL," +
                        "{68} INTEGER NOT NULL," +
                        "{69} INTEGER NOT NULL," +
                        "{70} INTEGER NOT NULL," +
                        "{71} INTEGER NOT NULL," +
                        "{72} INTEGER NOT NULL," +
                        "{73} INTEGER NOT NULL," +
                        "{74} TEXT NOT NULL," +
                        "{75} INTEGER NOT NULL," +
                        "{76} TEXT NOT NULL," +
                        "{77} INTEGER NOT NULL," +
                        "{78} INTEGER NOT NULL," +
                        "{79} INTEGER NOT NULL," +
                        "{80} INTEGER NOT NULL," +
                        "{81} INTEGER NOT NULL," +
                        "{82} INTEGER NOT NULL," +
                        "{83} TEXT NOT NULL," +
                        "{84} INTEGER NOT NULL," +
                        "{85} INTEGER NOT NULL," +
                        "{86} INTEGER NOT NULL," +
                        "{87} INTEGER NOT NULL," +
                        "{88} INTEGER NOT NULL," +
                        "{89} TEXT NOT NULL," +
                        "{90} INTEGER NOT NULL," +
                        "{91} INTEGER NOT NULL," +
                        "{92} TEXT NOT NULL," +
                        "{93} INTEGER NOT NULL," +
                        "{94} TEXT NOT NULL," +
                        "{95} TEXT NOT NULL," +
                        "{96} TEXT NOT NULL," +
                        "{97} INTEGER NOT NULL," +
                        "{98} INTEGER NOT NULL," +
                        "{99} INTEGER NOT NULL," +
                        "{100} INTEGER NOT NULL," +
                        "{101} INTEGER NOT NULL," +
                        "{102} INTEGER NOT NULL," +
                        "{103} INTEGER NOT NULL," +
                        "{104} INTEGER NOT NULL," +
                        "{105} INTEGER NOT NULL," +
                        "{106} INTEGER NOT NULL," +
                        "{107} TEXT NOT NULL," +
                        "{108} INTEGER NOT NULL," +
                        "{109} TEXT NOT NULL," +
                        "{110} INTEGER NOT NULL," +
                        "{111} INTEGER NOT NULL," +
                        "{112} INTEGER NOT NULL," +
                        "{113} INTEGER NOT NULL," +
                        "{114} INTEGER NOT NULL," +
                        "{115} TEXT NOT NULL," +
                        "{116} TEXT NOT NULL," +
                        "{117} INTEGER NOT NULL," +
                        "{118} TEXT NOT NULL," +
                        "{119} INTEGER NOT NULL," +
                        "{120} INTEGER NOT NULL," +
                        "{121} INTEGER NOT NULL," +
                        "{122} INTEGER NOT NULL," +
                        "{123} INTEGER NOT NULL," +
                        "{124} TEXT NOT NULL," +
                        "{125} INTEGER NOT NULL," +
                        "{126} INTEGER NOT NULL," +
                        "{127} TEXT NOT NULL," +
                        "{128} INTEGER NOT NULL," +
                        "{129} INTEGER NOT NULL," +
                        "{130} TEXT NOT NULL," +
                        "{131} INTEGER NOT NULL," +
                        "{132} TEXT NOT NULL," +
                        "{133} TEXT NOT NULL," +
                        "{134} TEXT NOT NULL," +
                        "{135} TEXT NOT NULL," +
                        "{136} INTEGER NOT NULL DEFAULT 0," +
                        "{137} INTEGER NOT NULL DEFAULT 0," +
                        "{138} INTEGER NOT NULL DEFAULT 0," +
                        "{139} INTEGER NOT NULL DEFAULT 0," +
                        "{140} INTEGER NOT NULL DEFAULT 0," +
                        "{141} INTEGER NOT NULL DEFAULT 0," +
                        "{142} INTEGER NOT NULL DEFAULT 0," +
                        "{143} INTEGER NOT NULL DEFAULT 0," +
                        "{144} INTEGER NOT NULL DEFAULT 0," +
                        "{145} INTEGER NOT NULL DEFAULT 0," +
                        "{146} INTEGER NOT NULL DEFAULT 0," +
                        "{147} INTEGER NOT NULL DEFAULT 0," +
                        "{148} INTEGER NOT NULL DEFAULT 0," +
                        "{149} TEXT NOT NULL," +
                        "{150} TEXT NOT NULL," +
                        "{151} INTEGER NOT NULL," +
                        "{152} INTEGER NOT NULL," +
                        "{153} INTEGER NOT NULL," +
                        "{154} INTEGER NOT NULL DEFAULT 0," +
                        "{155} INTEGER NOT NULL DEFAULT 0" +
                        ");",
                TABLE_NAME,
                BaseColumns._ID,
                CL_ID_NEGOZIO,
                CL_DESCRIZIONE,
                CL_ID_MODELLO_ECR,
                CL_IP_ADDRESS,
                CL_GIORNALIERO_FINANZIARI,
                CL_GIORNALIERO_IVA,
                CL_GIORNALIERO_REPARTI,
                CL_SERIE_FATTURA,
                CL_ID_LISTINO_VENDITA,
                CL_CODICI_BILANCIA,
                CL_GESTIONE_DISPLAY,
                CL_CATEGORY_DEFAULT,
                CL_CONTO_UNO_DEFAULT,
                CL_ID_MODELLO_PRECONTO,
                CL_IP_ADDRESS_PRECONTO,
                CL_ID_MODELLO_FATTURA,
                CL_IP_ADDRESS_FATTURA,
                CL_ID_MODELLO_TALLON,
                CL_IP_ADDRESS_TALLON,
                CL_FUNZIONE_SUBTOTALE,
                CL_TASTI_CATEGORIE,
                CL_ID_IVA_COPERTO,
                CL_ID_IVA_SERVIZIO,
                CL_SERVIZIO,
                CL_SERVER_ANDROID,
                CL_STAMPA_NUMERO_TICKET,
                CL_TIPO_ACQUISIZIONE_PESO,
                CL_IP_BILANCIA,
                CL_PORTA_BILANCIA,
                CL_FUNZIONE_PRECONTO,
                CL_IP_PUNTO_CASSA,
                CL_PORTA_CONDIVISIONE_CONTI,
                CL_ID_MODELLO_GESTIONE_SCARTO,
                CL_IP_ADDRESS_GESTIONE_SCARTO,
                CL_PORTA_GESTIONE_OPERATORI,
                CL_DISPLAY_BILANCIA,
                CL_BARCODE_CODICI_BILANCIA,
                CL_WAITING_TIME_BILANCIA,
                CL_AGG_STATO_TAVOLO_CHIUSURA_CONTO,
                CL_VISUALIZZA_PREFERITI,
                CL_BLOCCA_SCONTRINO,
                CL_REPORT_ECR_TERMICA,
                CL_STAMPA_SITUAZIONE_PUNTI,
                CL_ID_MODELLO_CASSETTO,
                CL_IP_MODELLO_CASSETTO,
                CL_USERNAME_CASSETTO,
                CL_PASSWORD_CASSETTO,
                CL_GLORY_FONDO_MODE,
                CL_COPIA_SCONTRINO_PRECONTO,
                CL_LOCAL_BACKUP,
                CL_VISUALIZZA_TASTO_CONTANTI,
                CL_VISUALIZZA_TASTO_SUBTOTALE,
                CL_SERIE_FATTURA_DIRETTA,
                CL_ALERT_TRASMISSIONI_TELEMATICHE,
                CL_NUMERAZIONE_FATTURA_STP,
                CL_STAMPA_REPORT_CORRISPETTIVI_RF,
                CL_STAMPA_REPORT_ALIQUOTEIVA_RF,
                CL_STAMPA_REPORT_CASSIERI_RF,
                CL_STAMPA_REPORT_CATEGORIE_RF,
                CL_GESTIONE_ASPORTO,
                CL_ID_LISTINO_ASPORTO,
                CL_ID_IVA_ASPORTO,
                CL_STAMPA_BARCODE_SCONTRINO,
                CL_NOTIFICHE_PRECONTO,
                CL_AUTOCLOSE_NOTIFICHE_PRECONTO,
                CL_CATEGORIE_IVA_ASPORTO,
                CL_FATTURA_PROFORMA,
                CL_TIPO_AVVIO_RISTORAZIONE,
                CL_CONTO_ROMANA,
                CL_TRASMISSIONE_CHIUSURE_FISCALI_CLOUD,
                CL_STAMPA_ASSOCIA_CLIENTE,
                CL_ID_MODELLO_POS,
                CL_IP_MODELLO_POS,
                CL_PORTA_MODELLO_POS,
                CL_ID_TERMINALE_POS,
                CL_PRESENTATION_DISPLAY,
                CL_PRESENTATION_DISPLAY_MODE,
                CL_PRESENTATION_DISPLAY_QUADRANT,
                CL_PRESENTATION_DISPLAY_AUTOHIDE,
                CL_STAMPA_ORDINE_ESTORE,
                CL_ID_MODELLO_ESTORE,
                CL_IP_MODELLO_ESTORE,
                CL_COPIE_ESTORE,
                CL_SLEEP_SPOOLER_ESTORE,
                CL_SLEEP_NEWORDERS_ESTORE,
                CL_VENDITA_SERVIZI_IMPORTO_ZERO,
                CL_RAGGRUPPA_VENDITA_VOCE_GENERICA,
                CL_DESCRIZIONE_VOCE_GENERICA,
                CL_ID_IVA_VOCE_GENERICA,
                CL_ID_MODELLO_BP,
                CL_IP_MODELLO_BP,
                CL_PORTA_MODELLO_BP,
                CL_ARGENTEA_RUPP,
                CL_ARGENTEA_MERCHANT_SERVER,
                CL_ARGENTEA_KEY,
                CL_LOTTERIA_SCONTRINI,
                CL_XML70,
                CL_ARROTONDAMENTO,
                CL_ARGENTEA_PORTA_BPE,
                CL_STAMPA_RICEVUTA_POS,
                CL_COPIE_RICEVUTE_POS,
                CL_FUNZIONI_CASSETTO_AUTOMATICO,
                CL_GLORY_HEARTBEAT,
                CL_PORTA_MODELLO_CASSETTO,
                CL_SATISPAY_ACTIVE,
                CL_SATISPAY_IP_ROUTER,
                CL_SATISPAY_PORTA_ROUTER,
                CL_SATISPAY_RUPP,
                CL_SATISPAY_TYPE_QRCODE,
                CL_SATISPAY_STAMPA_RICEVUTE,
                CL_SATISPAY_COPIE_RICEVUTE,
                CL_VAI_SALA_COMANDA,
                CL_STAMPA_TALLON_SPOSTA_TAVOLO,
                CL_ID_CASSA_POS17,
                CL_ID_DEVICE_POS17,
                CL_TERMICA_TALLON_BARCODE,
                CL_TERMICA_TALLON_BARCODE_GENERICO,
                CL_INFO_COMANDA,
                CL_TRASFORMA_ELIMINA_RIGO_COMMENTO,
                CL_SERVIZIO_PUNTI_PREPARAZIONE,
                CL_AVANZA_TURNO_COMANDA,
                CL_RAGRUPPA_MOVIMENTI,
                CL_DESCRIZIONE_TURNO_IMMEDIATO,
                CL_POS_CASHDRAWER,
                CL_COPIE_POS_CASHDRAWER,
                CL_CANALI_ESTORE,
                CL_SCONTRINO_DIGITALE,
                CL_ID_MODELLO_ECR_SELFORDER,
                CL_IP_MODELLO_ECR_SELFORDER,
                CL_MODE_SCONTRINO_DIGITALE_SELFORDER,
                CL_PAYME_STOREID,
                CL_PAYME_TERMID,
                CL_TESTO_ELIMINA_CODE,
                CL_HEADER_ELIMINA_CODE,
                CL_METODO_STAMPA_COMANDA,
                CL_GESTIONE_DISPLAY_ESTERNO,
                CL_VISUALIZZA_TASTO_CARTE,
                CL_STAMPA_REPORT_PRODOTTI_RF,
                CL_STAMPA_REPORT_CAMERIERI_RF,
                CL_RILEVAZIONE_PRESENZE,
                CL_ELIMINA_CODE,
                CL_STAMPA_COMANDA_ASPORTO_AUTOMATICA,
                CL_PRESA_COMANDA_LISTINO_SALA,
                CL_USA_ALTRI_PAGAMENTI_CASSETTO,
                CL_VARIANTI_MAGAZZINO,
                CL_SERVER_RING,
                CL_NODO_RECOVERY_SALE,
                CL_SUMUP_CONFIG,
                CL_SERIE_NOTA_CREDITO,
                CL_TIPO_MASSIMO_ORDINABILE_ASPORTO,
                CL_REPORT_VALORI_NUTRIZIONALI_CHANNELS,
                CL_REPORT_VALORI_NUTRIZIONALI_CASSA,
                CL_SATISPAY_FATTURE,
                CL_VISUALIZZA_TASTO_DIVISIONE_CONTO);
    }

    /**
     * Copies one server-side cash-point JSON object into contentValues, keyed by the column
     * constants, ready for an insert or replace by the caller. Required keys are read directly: a
     * missing one makes JsonObject.get return null and the chained getAs call throw, which
     * propagates through the declared Exception and leaves no half-built row written by this
     * method. Integer flags become Booleans through == 1, which Android SQLite stores as 1 or 0.
     */
    static void createResyncContentValues(ContentValues contentValues, JsonObject object) throws Exception {
        // The row id is taken from the server's id, so local rows keep the same primary key as the
        // server. This is what allows createQueryDeleteWhereIdNotIn to prune by server ids.
        contentValues.put(BaseColumns._ID, object.get("id").getAsInt());
        contentValues.put(CL_ID_NEGOZIO, object.get("id_negozio").getAsInt());
        contentValues.put(CL_DESCRIZIONE, object.get("descrizione").getAsString());
        contentValues.put(CL_ID_MODELLO_ECR, object.get("id_modello_ecr").getAsShort());
        contentValues.put(CL_IP_ADDRESS, object.get("ip_address").getAsString());
        // Boolean encoding: only exactly 1 counts as true. A server value of 2 or -1 is stored as
        // 0, and cursor() later reads it back as 0.
        contentValues.put(CL_GIORNALIERO_REPARTI, object.get("giornaliero_reparti").getAsInt() == 1);
        contentValues.put(CL_GIORNALIERO_IVA, object.get("giornaliero_iva").getAsInt() == 1);
        contentValues.put(CL_GIORNALIERO_FINANZIARI, object.get("giornaliero_finanziari").getAsInt() == 1);
        contentValues.put(CL_SERIE_FATTURA, object.get("serie_fattura").getAsString());
        contentValues.put(CL_ID_LISTINO_VENDITA, object.get("id_listino_vendita").getAsInt());
        contentValues.put(CL_CODICI_BILANCIA, object.get("codici_bilancia").getAsShort());
        // The JSON key is display while the column is gestione_display, one of several places
        // where payload keys and column names differ.
        contentValues.put(CL_GESTIONE_DISPLAY, object.get("display").getAsShort());
        contentValues.put(CL_CATEGORY_DEFAULT, object.get("categoria_default").getAsShort());
        contentValues.put(CL_CONTO_UNO_DEFAULT, object.get("conto_uno_default").getAsInt() == 1);

        contentValues.put(CL_ID_MODELLO_PRECONTO, object.get("id_modello_preconto").getAsShort());
        contentValues.put(CL_IP_ADDRESS_PRECONTO, object.get("ip_address_preconto").getAsString());
        contentValues.put(CL_ID_MODELLO_FATTURA, object.get("id_modello_fattura").getAsShort());
        contentValues.put(CL_IP_ADDRESS_FATTURA, object.get("ip_address_fattura").getAsString());
        contentValues.put(CL_ID_MODELLO_TALLON, object.get("id_modello_tallon").getAsShort());
        contentValues.put(CL_IP_ADDRESS_TALLON, object.get("ip_address_tallon").getAsString());

        contentValues.put(CL_FUNZIONE_SUBTOTALE, object.get("funzione_subtotale").getAsInt() == 1);
        contentValues.put(CL_TASTI_CATEGORIE, object.get("tasti_categorie").getAsShort());
        contentValues.put(CL_ID_IVA_COPERTO, object.get("id_iva_coperto").getAsInt());
        contentValues.put(CL_ID_IVA_SERVIZIO, object.get("id_iva_servizio").getAsInt());
        // Read as a double so decimal values are kept. A JSON integer such as 10 also works
        // through getAsDouble and is stored as 10.0.
        contentValues.put(CL_SERVIZIO, object.get("servizio").getAsDouble());

        contentValues.put(CL_SERVER_ANDROID, object.get("server_android").getAsInt() == 1);
        // Sourced from the key stampa_contatore; the column name refers to the ticket number
        // instead.
        contentValues.put(CL_STAMPA_NUMERO_TICKET, object.get("stampa_contatore").getAsInt() == 1);
        contentValues.put(CL_TIPO_ACQUISIZIONE_PESO, object.get("acq_peso_diretto").getAsShort());

        contentValues.put(CL_IP_BILANCIA, object.get("ip_bilancia").getAsString());
        contentValues.put(CL_PORTA_BILANCIA, object.get("porta_bilancia").getAsInt());

        contentValues.put(CL_FUNZIONE_PRECONTO, object.get("funzione_preconto").getAsShort());
        contentValues.put(CL_IP_PUNTO_CASSA, object.get("ip_punto_cassa").getAsString());
        contentValues.put(CL_PORTA_CONDIVISIONE_CONTI, object.get("porta_condivisione_conti").getAsInt());

        contentValues.put(CL_ID_MODELLO_GESTIONE_SCARTO, object.get("id_modello_scarto").getAsShort());
        contentValues.put(CL_IP_ADDRESS_GESTIONE_SCARTO, object.get("ip_modello_scarto").getAsString());
        contentValues.put(CL_PORTA_GESTIONE_OPERATORI, object.get("porta_gestione_operatori").getAsInt());

        contentValues.put(CL_DISPLAY_BILANCIA, object.get("display_bilancia").getAsInt() == 1);
        contentValues.put(CL_BARCODE_CODICI_BILANCIA, object.get("codici_bilancia_barcode").getAsShort());
        contentValues.put(CL_WAITING_TIME_BILANCIA, object.get("waiting_time_bilancia").getAsInt());

        contentValues.put(CL_AGG_STATO_TAVOLO_CHIUSURA_CONTO, object.get("agg_stato_tavolo_manuale").getAsInt() == 1);

        contentValues.put(CL_VISUALIZZA_PREFERITI, object.get("visualizza_preferiti").getAsInt() == 1);

        contentValues.put(CL_BLOCCA_SCONTRINO, object.get("blocca_scontrino").getAsInt() == 1);

        // The JSON key report_sc_termica differs from the column report_ecr_termica; the value is
        // kept as a short, not a boolean.
        contentValues.put(CL_REPORT_ECR_TERMICA, object.get("report_sc_termica").getAsShort());

        contentValues.put(CL_STAMPA_SITUAZIONE_PUNTI, object.get("stampa_situazione_punti").getAsInt() == 1);

        contentValues.put(CL_ID_MODELLO_CASSETTO, object.get("id_modello_cassetto").getAsShort());
        contentValues.put(CL_IP_MODELLO_CASSETTO, object.get("ip_modello_cassetto").getAsString());
        contentValues.put(CL_USERNAME_CASSETTO, object.get("username_cassetto").getAsString());
        contentValues.put(CL_PASSWORD_CASSETTO, object.get("password_cassetto").getAsString());
        // Stored as a raw short rather than a boolean. The Glory drawer branch later compares it
        // with 1, so for example 2 is kept here but ends up read as false.
        contentValues.put(CL_GLORY_FONDO_MODE, object.get("glory_fondo_mode").getAsShort());

        contentValues.put(CL_COPIA_SCONTRINO_PRECONTO, object.get("copia_scontrino_preconto").getAsInt() == 1);
        contentValues.put(CL_LOCAL_BACKUP, object.get("local_backup").getAsInt() == 1);
        contentValues.put(CL_VISUALIZZA_TASTO_CONTANTI, object.get("show_contanti").getAsInt() == 1);
        contentValues.put(CL_VISUALIZZA_TASTO_SUBTOTALE, object.get("show_subtotale").getAsInt() == 1);
        contentValues.put(CL_SERIE_FATTURA_DIRETTA, object.get("serie_fattura_diretta").getAsString());

        contentValues.put(CL_ALERT_TRASMISSIONI_TELEMATICHE, object.get("alert_trasmissioni_telematiche").getAsInt() == 1);

        contentValues.put(CL_NUMERAZIONE_FATTURA_STP, object.get("numerazione_fattura_stp").getAsInt() == 1);

        contentValues.put(CL_STAMPA_REPORT_CORRISPETTIVI_RF, object.get("rf_report_corrispettivi").getAsInt() == 1);
        contentValues.put(CL_STAMPA_REPORT_ALIQUOTEIVA_RF, object.get("rf_report_aliquote").getAsInt() == 1);
        contentValues.put(CL_STAMPA_REPORT_CASSIERI_RF, object.get("rf_report_cassieri").getAsInt() == 1);
        contentValues.put(CL_STAMPA_REPORT_CATEGORIE_RF, object.get("rf_report_categorie").getAsInt() == 1);

        contentValues.put(CL_GESTIONE_ASPORTO, object.get("gestione_asporto").getAsInt() == 1);

        contentValues.put(CL_ID_IVA_ASPORTO, object.get("id_iva_asporto").getAsInt());
        // The take-away price list id comes from listino_asporto, without the id_ prefix the
        // column name has.
        contentValues.put(CL_ID_LISTINO_ASPORTO, object.get("listino_asporto").getAsInt());

        contentValues.put(CL_STAMPA_BARCODE_SCONTRINO, object.get("barcode_scontrino").getAsInt() == 1);

        contentValues.put(CL_NOTIFICHE_PRECONTO, object.get("notifiche_preconto_order").getAsInt() == 1);
        // Unlike the flag above it, the auto-close value is stored as an int, so its magnitude is
        // kept instead of being reduced to 0 or 1.
        contentValues.put(CL_AUTOCLOSE_NOTIFICHE_PRECONTO, object.get("autoclose_notifiche_preconto_order").getAsInt());

        // Required and stored as text. cursor() parses it with new JSONArray, so the server must
        // send JSON array text; an empty string would make that parse throw JSONException.
        contentValues.put(CL_CATEGORIE_IVA_ASPORTO, object.get("categorie_iva_asporto").getAsString());

        contentValues.put(CL_FATTURA_PROFORMA, object.get("fattura_proforma").getAsInt() == 1);

        contentValues.put(CL_TIPO_AVVIO_RISTORAZIONE, object.get("tipo_avvio_ristorazione").getAsShort());

        contentValues.put(CL_CONTO_ROMANA, object.get("conto_romana").getAsInt() == 1);

        // Filled from trasmissione_chiusure_fiscali, a shorter key than the column name.
        contentValues.put(CL_TRASMISSIONE_CHIUSURE_FISCALI_CLOUD, object.get("trasmissione_chiusure_fiscali").getAsInt() == 1);

        contentValues.put(CL_STAMPA_ASSOCIA_CLIENTE, object.get("stampa_associa_cliente").getAsInt() == 1);

        contentValues.put(CL_ID_MODELLO_POS, object.get("id_modello_pos").getAsShort());
        contentValues.put(CL_IP_MODELLO_POS, object.get("ip_modello_pos").getAsString());
        contentValues.put(CL_PORTA_MODELLO_POS, object.get("porta_modello_pos").getAsInt());
        contentValues.put(CL_ID_TERMINALE_POS, object.get("id_terminale_pos").getAsString());

        contentValues.put(CL_PRESENTATION_DISPLAY, object.get("presentation_display").getAsShort());
        contentValues.put(CL_PRESENTATION_DISPLAY_MODE, object.get("presentation_display_mode").getAsShort());
        contentValues.put(CL_PRESENTATION_DISPLAY_QUADRANT, object.get("presentation_display_quadrant").getAsShort());
        contentValues.put(CL_PRESENTATION_DISPLAY_AUTOHIDE, object.get("presentation_display_autohide").getAsShort());

        contentValues.put(CL_STAMPA_ORDINE_ESTORE, object.get("stampa_ordine_estore").getAsShort());
        contentValues.put(CL_ID_MODELLO_ESTORE, object.get("id_modello_estore").getAsShort());
        contentValues.put(CL_IP_MODELLO_ESTORE, object.get("ip_modello_estore").getAsString());
        contentValues.put(CL_COPIE_ESTORE, object.get("copie_estore").getAsShort());
        // The column names say sleep while the JSON keys say request; both are stored as ints.
        contentValues.put(CL_SLEEP_SPOOLER_ESTORE, object.get("spooler_request_estore").getAsInt());
        contentValues.put(CL_SLEEP_NEWORDERS_ESTORE, object.get("orders_request_estore").getAsInt());

        contentValues.put(CL_VENDITA_SERVIZI_IMPORTO_ZERO, object.get("vendita_servizi_importo_zero").getAsInt() == 1);

        contentValues.put(CL_RAGGRUPPA_VENDITA_VOCE_GENERICA, object.get("raggruppa_vendita_voce_generica").getAsShort());
        contentValues.put(CL_DESCRIZIONE_VOCE_GENERICA, object.get("descrizione_voce_generica").getAsString());
        contentValues.put(CL_ID_IVA_VOCE_GENERICA, object.get("id_iva_voce_generica").getAsShort());

        // Meal-voucher fields use the buonipasto spelling in the payload and the bp suffix in the
        // columns.
        contentValues.put(CL_ID_MODELLO_BP, object.get("id_modello_buonipasto").getAsShort());
        contentValues.put(CL_IP_MODELLO_BP, object.get("ip_modello_buonipasto").getAsString());
        contentValues.put(CL_PORTA_MODELLO_BP, object.get("porta_modello_buonipasto").getAsInt());

        contentValues.put(CL_ARGENTEA_RUPP, object.get("argentea_rupp").getAsString());
        contentValues.put(CL_ARGENTEA_MERCHANT_SERVER, object.get("argentea_merchant_server").getAsString());
        contentValues.put(CL_ARGENTEA_KEY, object.get("argentea_key").getAsString());
        contentValues.put(CL_LOTTERIA_SCONTRINI, object.get("lotteria_scontrini").getAsInt() == 1);
        contentValues.put(CL_XML70, object.get("xml70").getAsInt() == 1);
        contentValues.put(CL_ARROTONDAMENTO, object.get("arrotondamento").getAsShort());
        contentValues.put(CL_ARGENTEA_PORTA_BPE, object.get("argentea_porta_bpe").getAsInt());

        contentValues.put(CL_STAMPA_RICEVUTA_POS, object.get("stampa_ricevuta_pos").getAsShort());
        contentValues.put(CL_COPIE_RICEVUTE_POS, object.get("copie_ricevuta_pos").getAsShort());

        // The drawer port comes from cassetto_automatico_porta, so the column name and the key
        // share no common stem.
        contentValues.put(CL_PORTA_MODELLO_CASSETTO, object.get("cassetto_automatico_porta").getAsInt());

        contentValues.put(CL_GLORY_HEARTBEAT, object.get("glory_heartbeat").getAsShort());

        contentValues.put(CL_FUNZIONI_CASSETTO_AUTOMATICO, object.get("cassetto_automatico_abbina_apri_cassetto").getAsShort());

        // Satispay settings come from argentea_satispay* keys. The active flag is stored as a
        // short, not as a boolean, and createAmoneySatispay treats any nonzero value as on.
        contentValues.put(CL_SATISPAY_ACTIVE, object.get("argentea_satispay").getAsShort());
        contentValues.put(CL_SATISPAY_IP_ROUTER, object.get("argentea_satispay_ip").getAsString());
        contentValues.put(CL_SATISPAY_PORTA_ROUTER, object.get("argentea_satispay_porta").getAsInt());
        contentValues.put(CL_SATISPAY_RUPP, object.get("argentea_satispay_rupp").getAsString());
        contentValues.put(CL_SATISPAY_TYPE_QRCODE, object.get("argentea_satispay_qrcode").getAsShort());
        contentValues.put(CL_SATISPAY_STAMPA_RICEVUTE, object.get("argentea_satispay_stampa_ricevuta").getAsShort());
        contentValues.put(CL_SATISPAY_COPIE_RICEVUTE, object.get("argentea_satispay_copie_ricevuta").getAsShort());

        contentValues.put(CL_VAI_SALA_COMANDA, object.get("comanda_vai_sale").getAsShort());
        contentValues.put(CL_STAMPA_TALLON_SPOSTA_TAVOLO, object.get("stampa_tallon_sposta_tavolo").getAsShort());
        // Optional keys start here: each is guarded by has(), with an empty string as the
        // fallback. A key that is present but holds JSON null still reaches getAsString, which
        // throws.
        contentValues.put(CL_ID_CASSA_POS17, object.has("ingenico17_cassa") ? object.get("ingenico17_cassa").getAsString() : "");
        contentValues.put(CL_ID_DEVICE_POS17, object.has("ingenico17_device") ? object.get("ingenico17_device").getAsString() : "");

        // Optional short with default 0 when the key is absent.
        contentValues.put(CL_TERMICA_TALLON_BARCODE, object.has("stampa_barcode_riconoscimento_prodotto") ? object.get("stampa_barcode_riconoscimento_prodotto").getAsShort() : 0);
        // Falls back to a fixed default code when the payload has no generic barcode key.
        contentValues.put(CL_TERMICA_TALLON_BARCODE_GENERICO, object.has("stampa_barcode_riconoscimento_codice_generico") ? object.get("stampa_barcode_riconoscimento_codice_generico").getAsString() : "111111");
        // For optional flags, && short-circuits, so a missing key yields false without calling
        // getAsInt. Present keys still follow the == 1 rule.
        contentValues.put(CL_INFO_COMANDA, object.has("informazioni_aggiuntive_comanda") && object.get("informazioni_aggiuntive_comanda").getAsInt() == 1);
        contentValues.put(CL_TRASFORMA_ELIMINA_RIGO_COMMENTO, object.has("trasforma_elimina_rigo_commento") && object.get("trasforma_elimina_rigo_commento").getAsInt() == 1);
        contentValues.put(CL_SERVIZIO_PUNTI_PREPARAZIONE, object.has("server_punti_preparazione") && object.get("server_punti_preparazione").getAsInt() == 1);
        contentValues.put(CL_AVANZA_TURNO_COMANDA, object.has("avanza_turni_automatico_stampa_comanda") && object.get("avanza_turni_automatico_stampa_comanda").getAsInt() == 1);
        contentValues.put(CL_RAGRUPPA_MOVIMENTI, object.has("raggruppa_movimenti_order") && object.get("raggruppa_movimenti_order").getAsInt() == 1);
        // Default description text used when the key is absent, so the NOT NULL TEXT column always
        // gets a value.
        contentValues.put(CL_DESCRIZIONE_TURNO_IMMEDIATO, object.has("descrizione_turno_immediato") ? object.get("descrizione_turno_immediato").getAsString() : "USCITA IMMEDIATA");
        contentValues.put(CL_POS_CASHDRAWER, object.has("cassetto_automatico_pos") ? object.get("cassetto_automatico_pos").getAsShort() : 0);
        contentValues.put(CL_COPIE_POS_CASHDRAWER, object.has("cassetto_automatico_pos_copie") ? object.get("cassetto_automatico_pos_copie").getAsShort() : 0);
        // An absent key defaults to the text of an empty JSONArray. This keeps the later new
        // JSONArray parse in cursor() from failing on this column.
        contentValues.put(CL_CANALI_ESTORE, object.has("canali_estore") ? object.get("canali_estore").getAsString() : new JSONArray().toString());
        contentValues.put(CL_SCONTRINO_DIGITALE, object.has("scontrino_digitale") && object.get("scontrino_digitale").getAsInt() == 1);
        contentValues.put(CL_ID_MODELLO_ECR_SELFORDER, object.has("id_modello_ecr_selforder") ? object.get("id_modello_ecr_selforder").getAsShort() : 0);
        contentValues.put(CL_IP_MODELLO_ECR_SELFORDER, object.has("ip_modello_ecr_selforder") ? object.get("ip_modello_ecr_selforder").getAsString() : "");
        contentValues.put(CL_MODE_SCONTRINO_DIGITALE_SELFORDER, object.has("mode_scontrino_digitale_selforder") ? object.get("mode_scontrino_digitale_selforder").getAsShort() : 0);
        // Both payment-terminal ids are trimmed after the fallback, so surrounding spaces from the
        // server are dropped and an absent key becomes an empty string.
        contentValues.put(CL_PAYME_STOREID, (object.has("payme_store_id") ? object.get("payme_store_id").getAsString() : "").trim());
        contentValues.put(CL_PAYME_TERMID, (object.has("payme_term_id") ? object.get("payme_term_id").getAsString() : "").trim());
        // These two text keys also accept an explicit JSON null and replace it with an empty
        // string, unlike the other optional strings. The != null test covers get returning null,
        // while isJsonNull covers a present null value.
        contentValues.put(CL_TESTO_ELIMINA_CODE, (object.has("testo_elimina_code") && object.get("testo_elimina_code") != null && !object.get("testo_elimina_code").isJsonNull() ? object.get("testo_elimina_code").getAsString() : "").trim());
        contentValues.put(CL_HEADER_ELIMINA_CODE, (object.has("header_elimina_code") && object.get("header_elimina_code") != null && !object.get("header_elimina_code").isJsonNull() ? object.get("header_elimina_code").getAsString() : "").trim());
        contentValues.put(CL_METODO_STAMPA_COMANDA, object.has("metodo_stampa_comanda") ? object.get("metodo_stampa_comanda").getAsShort() : 0);
        contentValues.put(CL_GESTIONE_DISPLAY_ESTERNO, object.has("display_esterno") && object.get("display_esterno").getAsInt() == 1);
        contentValues.put(CL_VISUALIZZA_TASTO_CARTE, object.has("show_carte") && object.get("show_carte").getAsInt() == 1);
        contentValues.put(CL_STAMPA_REPORT_PRODOTTI_RF, object.has("rf_report_prodotti") && object.get("rf_report_prodotti").getAsInt() == 1);
        contentValues.put(CL_STAMPA_REPORT_CAMERIERI_RF, object.has("rf_report_camerieri") && object.get("rf_report_camerieri").getAsInt() == 1);
        contentValues.put(CL_RILEVAZIONE_PRESENZE, object.has("rilevazione_presenze") && object.get("rilevazione_presenze").getAsInt() == 1);
        contentValues.put(CL_ELIMINA_CODE, object.has("elimina_code") && object.get("elimina_code").getAsInt() == 1);
        // Stored as an int instead of a boolean, so values other than 0 and 1 keep their meaning
        // downstream.
        contentValues.put(CL_STAMPA_COMANDA_ASPORTO_AUTOMATICA, object.has("stampa_comanda_asporto_automatica") ? object.get("stampa_comanda_asporto_automatica").getAsInt() : 0);
        contentValues.put(CL_PRESA_COMANDA_LISTINO_SALA, object.has("presa_comanda_listino_sala") ? object.get("presa_comanda_listino_sala").getAsShort() : 0);
        contentValues.put(CL_USA_ALTRI_PAGAMENTI_CASSETTO, object.has("cassetto_automatico_altri_pagamenti") ? object.get("cassetto_automatico_altri_pagamenti").getAsShort() : 0);
        contentValues.put(CL_VARIANTI_MAGAZZINO, object.has("variantiMagazzino") && object.get("variantiMagazzino").getAsInt() == 1);
        contentValues.put(CL_SERVER_RING, object.has("app_ring") && object.get("app_ring").getAsInt() == 1);
        contentValues.put(CL_NODO_RECOVERY_SALE, object.has("nodo_recovery_condivisione_sale") && object.get("nodo_recovery_condivisione_sale").getAsInt() == 1);
        // Absent keys store an empty SumUp configuration string; how that string is interpreted is
        // left to PuntoCassa.SumupConfigurationfromDbString.
        contentValues.put(CL_SUMUP_CONFIG, object.has("sumup_config") ? object.get("sumup_config").getAsString() : "");
        contentValues.put(CL_SERIE_NOTA_CREDITO, object.has("serie_nota_credito") ? object.get("serie_nota_credito").getAsString() : "");
        contentValues.put(CL_TIPO_MASSIMO_ORDINABILE_ASPORTO, object.has("gestione_massimo_ordinabile") ? object.get("gestione_massimo_ordinabile").getAsShort() : 0);
        contentValues.put(CL_REPORT_VALORI_NUTRIZIONALI_CHANNELS, object.has("report_valori_nutrizionali_channels") ? object.get("report_valori_nutrizionali_channels").getAsShort() : 0);
        contentValues.put(CL_REPORT_VALORI_NUTRIZIONALI_CASSA, object.has("report_valori_nutrizionali_cassa") ? object.get("report_valori_nutrizionali_cassa").getAsShort() : 0);
        contentValues.put(CL_SATISPAY_FATTURE,object.has("satispay_fatture")?object.get("satispay_fatture").getAsShort() : 0);
        // The last optional field defaults to 1 when missing, unlike the column's DEFAULT 0 in the
        // create script. Resync rows therefore start with the value enabled.
        contentValues.put(CL_VISUALIZZA_TASTO_DIVISIONE_CONTO,object.has("show_divisione_conto")?object.get("show_divisione_conto").getAsShort() : 1);
    }

    /**
     * Builds a statement that deletes every local cash point whose id is not among the given
     * server ids, pruning rows the server no longer reports. The helper's output is placed
     * verbatim inside NOT IN (...), so it must be a comma-separated id list. For example, ids 1
     * and 3 keep rows 1 and 3 and remove row 2.
     */
    static String createQueryDeleteWhereIdNotIn(JSONArray ids) {
        return ("DELETE FROM " + TABLE_NAME + " WHERE " + BaseColumns._ID + " NOT IN (" + Utils.JSONArrayToJoinString(ids) + ")");
    }

    /**
     * Returns a StringBuilder so callers can append WHERE, JOIN or ORDER BY clauses. The result
     * starts as SELECT tb_punti_cassa.* FROM tb_punti_cassa. Qualifying the star with the table
     * name keeps only this table's columns when another table is joined.
     */
    static StringBuilder select() {
        return new StringBuilder("SELECT ")
                .append(TABLE_NAME).append(".* ")
                .append("FROM ").append(TABLE_NAME);
    }

    /**
     * Turns the cursor's current row into a PuntoCassa. The caller must have moved the cursor onto
     * a row, and the query must include every column read here. Each lookup uses
     * getColumnIndexOrThrow, so a missing column raises IllegalArgumentException rather than
     * reading a wrong index. JSONException comes from parsing the two JSON array text columns.
     * Device-specific groups are delegated to the private builders, which may return null.
     */
    static PuntoCassa cursor(Cursor cursor) throws JSONException {
        // Columns are found by name, not by position, so the order of COLUMNS or of the create
        // script does not affect which value is read.
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        int idNegozio = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_NEGOZIO));
        String description = cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE));
        int idModelloEcr = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_ECR));
        String ipAddress = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_ADDRESS));
        // Boolean columns are read back as raw ints (1 or 0, as resync stored them) and passed to
        // PuntoCassa unchanged.
        int giornalieroReparti = cursor.getInt(cursor.getColumnIndexOrThrow(CL_GIORNALIERO_REPARTI));
        int giornalieroIva = cursor.getInt(cursor.getColumnIndexOrThrow(CL_GIORNALIERO_IVA));
        int giornalieroFinanziari = cursor.getInt(cursor.getColumnIndexOrThrow(CL_GIORNALIERO_FINANZIARI));
        String serieFattura = cursor.getString(cursor.getColumnIndexOrThrow(CL_SERIE_FATTURA));
        int idListinoVendita = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_LISTINO_VENDITA));
        int codiciBilancia = cursor.getInt(cursor.getColumnIndexOrThrow(CL_CODICI_BILANCIA));
        int gestioneDisplay = cursor.getInt(cursor.getColumnIndexOrThrow(CL_GESTIONE_DISPLAY));
        int categoriaDefault = cursor.getInt(cursor.getColumnIndexOrThrow(CL_CATEGORY_DEFAULT));

        int idModelloPreconto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_PRECONTO));
        String ipAddressPreconto = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_ADDRESS_PRECONTO));
        int idModelloFattura = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_FATTURA));
        String ipAddressFattura = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_ADDRESS_FATTURA));
        int idModelloTallon = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_TALLON));
        String ipAddressTallon = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_ADDRESS_TALLON));

        int tastiCategorie = cursor.getInt(cursor.getColumnIndexOrThrow(CL_TASTI_CATEGORIE));
        int idIvaCoperto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_IVA_COPERTO));
        int idIvaServizio = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_IVA_SERVIZIO));
        double servizio = cursor.getDouble(cursor.getColumnIndexOrThrow(CL_SERVIZIO));

        int serverAndroid = cursor.getInt(cursor.getColumnIndexOrThrow(CL_SERVER_ANDROID));
        int stampaNumeroTicket = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_NUMERO_TICKET));

        int tipoAcquisizionePeso = cursor.getInt(cursor.getColumnIndexOrThrow(CL_TIPO_ACQUISIZIONE_PESO));
        String ipBilancia = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_BILANCIA));
        int portaBilancia = cursor.getInt(cursor.getColumnIndexOrThrow(CL_PORTA_BILANCIA));

        int funzionePreconto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_FUNZIONE_PRECONTO));
        String ipPuntoCassa = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_PUNTO_CASSA));
        int portaCondivisioneConti = cursor.getInt(cursor.getColumnIndexOrThrow(CL_PORTA_CONDIVISIONE_CONTI));

        int idModelloGestioneScarto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_GESTIONE_SCARTO));
        String ipGestioneScarto = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_ADDRESS_GESTIONE_SCARTO));

        int portaGestioneOperatori = cursor.getInt(cursor.getColumnIndexOrThrow(CL_PORTA_GESTIONE_OPERATORI));

        int displayBilancia = cursor.getInt(cursor.getColumnIndexOrThrow(CL_DISPLAY_BILANCIA));
        int barcodeCodiciBilancia = cursor.getInt(cursor.getColumnIndexOrThrow(CL_BARCODE_CODICI_BILANCIA));
        int waitingTimeBilancia = cursor.getInt(cursor.getColumnIndexOrThrow(CL_WAITING_TIME_BILANCIA));

        int aggStatoTavoloChiusuraConto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_AGG_STATO_TAVOLO_CHIUSURA_CONTO));

        int visualizzaPreferiti = cursor.getInt(cursor.getColumnIndexOrThrow(CL_VISUALIZZA_PREFERITI));
        int bloccaScontrino = cursor.getInt(cursor.getColumnIndexOrThrow(CL_BLOCCA_SCONTRINO));
        int reportEcrTermica = cursor.getInt(cursor.getColumnIndexOrThrow(CL_REPORT_ECR_TERMICA));
        int stampaSituazionePunti = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_SITUAZIONE_PUNTI));

        // Returns null when no supported drawer model is configured or when building the drawer
        // configuration throws. PuntoCassa therefore receives a null drawer in those cases.
        AbstractDrawerConfiguration abstractDrawerConfiguration = createAbstractDrawer(cursor);

        int copiaScontrinoPreconto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_COPIA_SCONTRINO_PRECONTO));
        int localBackup = cursor.getInt(cursor.getColumnIndexOrThrow(CL_LOCAL_BACKUP));

        int visualizzaTastoContanti = cursor.getInt(cursor.getColumnIndexOrThrow(CL_VISUALIZZA_TASTO_CONTANTI));
        int visualizzaTastoSubtotale = cursor.getInt(cursor.getColumnIndexOrThrow(CL_VISUALIZZA_TASTO_SUBTOTALE));

        String serieFatturaDiretta = cursor.getString(cursor.getColumnIndexOrThrow(CL_SERIE_FATTURA_DIRETTA));

        int alertTrasmissioniTelematiche = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ALERT_TRASMISSIONI_TELEMATICHE));
        int numerazioneFatturaStp = cursor.getInt(cursor.getColumnIndexOrThrow(CL_NUMERAZIONE_FATTURA_STP));

        int stampaReportCorrispettiviRf = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_REPORT_CORRISPETTIVI_RF));
        int stampaReportAliquoteivaRf = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_REPORT_ALIQUOTEIVA_RF));
        int stampaReportCassieriRf = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_REPORT_CASSIERI_RF));
        int stampaReportCategorieRf = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_REPORT_CATEGORIE_RF));

        int gestioneAsporto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_GESTIONE_ASPORTO));
        int idListinoAsporto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_LISTINO_ASPORTO));
        int idIvaAsporto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_IVA_ASPORTO));

        int barcodeScontrino = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_BARCODE_SCONTRINO));

        int notifichePreconto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_NOTIFICHE_PRECONTO));
        int autocloseNotifichePreconto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_AUTOCLOSE_NOTIFICHE_PRECONTO));

        // Parses the stored take-away VAT categories. Text such as [] yields an empty array, while
        // an empty string or malformed text throws JSONException out of this method.
        JSONArray categorieIvaAsporto = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow(CL_CATEGORIE_IVA_ASPORTO)));
        int fatturaProforma = cursor.getInt(cursor.getColumnIndexOrThrow(CL_FATTURA_PROFORMA));

        int ristorazione = cursor.getInt(cursor.getColumnIndexOrThrow(CL_TIPO_AVVIO_RISTORAZIONE));

        int contoRomana = cursor.getInt(cursor.getColumnIndexOrThrow(CL_CONTO_ROMANA));

        int trasmissioneChiusureFiscaliCloud = cursor.getInt(cursor.getColumnIndexOrThrow(CL_TRASMISSIONE_CHIUSURE_FISCALI_CLOUD));

        int stampaAssociaCliente = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_ASSOCIA_CLIENTE));

        // Returns null for POS model ids that createAbstractPos does not handle, including ids
        // unknown to ModelloPos.
        AbstractPosConfiguration abstractPosConfiguration = createAbstractPos(cursor);
        int presentationDisplay = cursor.getInt(cursor.getColumnIndexOrThrow(CL_PRESENTATION_DISPLAY));
        int presentationDisplayMode = cursor.getInt(cursor.getColumnIndexOrThrow(CL_PRESENTATION_DISPLAY_MODE));
        int presentationDisplayQuadrant = cursor.getInt(cursor.getColumnIndexOrThrow(CL_PRESENTATION_DISPLAY_QUADRANT));
        int presentationDisplayAutohide = cursor.getInt(cursor.getColumnIndexOrThrow(CL_PRESENTATION_DISPLAY_AUTOHIDE));

        int stampaOrdineEstore = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_ORDINE_ESTORE));
        int idModelloEstore = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_ESTORE));
        String ipModelloEstore = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_MODELLO_ESTORE));
        int copieEstore = cursor.getInt(cursor.getColumnIndexOrThrow(CL_COPIE_ESTORE));
        int sleepSpoolerEstore = cursor.getInt(cursor.getColumnIndexOrThrow(CL_SLEEP_SPOOLER_ESTORE));
        int sleepNeworderEstore = cursor.getInt(cursor.getColumnIndexOrThrow(CL_SLEEP_NEWORDERS_ESTORE));

        int venditaServiziImportoZero = cursor.getInt(cursor.getColumnIndexOrThrow(CL_VENDITA_SERVIZI_IMPORTO_ZERO));

        int raggruppaVenditaVoceGenerica = cursor.getInt(cursor.getColumnIndexOrThrow(CL_RAGGRUPPA_VENDITA_VOCE_GENERICA));
        // Null when the meal-voucher model id column is 0.
        ArgenteaAmoneyBPE argenteaAmoneyBPE = createAmoneyBPE(cursor);
        int lotteriaScontrini = cursor.getInt(cursor.getColumnIndexOrThrow(CL_LOTTERIA_SCONTRINI));
        int xml70 = cursor.getInt(cursor.getColumnIndexOrThrow(CL_XML70));
        int arrotondamento = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ARROTONDAMENTO));

        int stampaRicevutapos = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_RICEVUTA_POS));
        int copieRicevutapos = cursor.getInt(cursor.getColumnIndexOrThrow(CL_COPIE_RICEVUTE_POS));

        // Null when the Satispay active column is 0; the receipt-printing columns are still read
        // separately.
        ArgenteaAmoneySatisPay argenteaAmoneySatispay = createAmoneySatispay(cursor);
        int satispayStampaRicevute = cursor.getInt(cursor.getColumnIndexOrThrow(CL_SATISPAY_STAMPA_RICEVUTE));
        int satispayCopieRicevute = cursor.getInt(cursor.getColumnIndexOrThrow(CL_SATISPAY_COPIE_RICEVUTE));

        int comandaVaiSale = cursor.getInt(cursor.getColumnIndexOrThrow(CL_VAI_SALA_COMANDA));
        int spostaTavoloStampaTallon = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_TALLON_SPOSTA_TAVOLO));
        int ecrTermicaTallonBarcode = cursor.getInt(cursor.getColumnIndexOrThrow(CL_TERMICA_TALLON_BARCODE));
        String ecrTermicaTallonBarcodeGenerico = cursor.getString(cursor.getColumnIndexOrThrow(CL_TERMICA_TALLON_BARCODE_GENERICO));
        int info_comanda = cursor.getInt(cursor.getColumnIndexOrThrow(CL_INFO_COMANDA));

        int trasforma_elimina_rigo_commento = cursor.getInt(cursor.getColumnIndexOrThrow(CL_TRASFORMA_ELIMINA_RIGO_COMMENTO));
        int serverPuntiPreparazione = cursor.getInt(cursor.getColumnIndexOrThrow(CL_SERVIZIO_PUNTI_PREPARAZIONE));
        int avanzaTurnoComanda = cursor.getInt(cursor.getColumnIndexOrThrow(CL_AVANZA_TURNO_COMANDA));
        int raggruppaMovimentiOrder = cursor.getInt(cursor.getColumnIndexOrThrow(CL_RAGRUPPA_MOVIMENTI));

        String descrizioneTurnoImmediato = cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE_TURNO_IMMEDIATO));

        String canali_estore = cursor.getString(cursor.getColumnIndexOrThrow(CL_CANALI_ESTORE));
        // The stored channel list is parsed as JSON array text. Resync defaults it to an empty
        // array, so rows written through resync without the key parse to an empty list.
        JSONArray categorieCanaliEstore = new JSONArray(canali_estore);
        int scontrinoDigitale = cursor.getInt(cursor.getColumnIndexOrThrow(CL_SCONTRINO_DIGITALE));

        // Null when the self-order model id is 0, so the stored address and mode are ignored in
        // that case.
        ScontrinoDigitaleSelfOrderConfig scontrinoDigitaleSelfOrderConfig = createConfigSelfOrder(cursor);

        String paymeStoreId = cursor.getString(cursor.getColumnIndexOrThrow(CL_PAYME_STOREID));
        String paymeTermId = cursor.getString(cursor.getColumnIndexOrThrow(CL_PAYME_TERMID));

        String testoEliminaCode = cursor.getString(cursor.getColumnIndexOrThrow(CL_TESTO_ELIMINA_CODE));
        String headerEliminaCode = cursor.getString(cursor.getColumnIndexOrThrow(CL_HEADER_ELIMINA_CODE));
        int metodoStampaComanda = cursor.getInt(cursor.getColumnIndexOrThrow(CL_METODO_STAMPA_COMANDA));
        int gestioneDisplayEsterno = cursor.getInt(cursor.getColumnIndexOrThrow(CL_GESTIONE_DISPLAY_ESTERNO));

        int visualizzaTastoCarte = cursor.getInt(cursor.getColumnIndexOrThrow(CL_VISUALIZZA_TASTO_CARTE));

        int reportProdottiRf = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_REPORT_CAMERIERI_RF));
        int reportCameriRf = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_REPORT_PRODOTTI_RF));

        // Only exactly 1 counts as true; any other stored integer leaves the flag false.
        boolean rilevazionePresenze = false;
        if (cursor.getInt(cursor.getColumnIndexOrThrow(CL_RILEVAZIONE_PRESENZE)) == 1)
            rilevazionePresenze = true;

        // Same rule in one expression: true only for a stored 1.
        boolean eliminaCode = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ELIMINA_CODE)) == 1;
        int stampaComandaAsporto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_COMANDA_ASPORTO_AUTOMATICA));
        int presaComandaListinoSala = cursor.getInt(cursor.getColumnIndexOrThrow(CL_PRESA_COMANDA_LISTINO_SALA));

        int variantiMagazzino = cursor.getInt(cursor.getColumnIndexOrThrow(CL_VARIANTI_MAGAZZINO));
        int serverRing = cursor.getInt(cursor.getColumnIndexOrThrow(CL_SERVER_RING));

        // The row id is read again here and passed along with the stored SumUp string; it matches
        // the id variable read at the top of the method.
        SumupConfiguration sumupConfiguration = PuntoCassa.SumupConfigurationfromDbString(cursor.getString(cursor.getColumnIndexOrThrow(CL_SUMUP_CONFIG)), cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID)));

        String serieNotaCredito = cursor.getString(cursor.getColumnIndexOrThrow(CL_SERIE_NOTA_CREDITO));

        int gestioneMassimoOrdinabile = cursor.getInt(cursor.getColumnIndexOrThrow(CL_TIPO_MASSIMO_ORDINABILE_ASPORTO));
        int nodoRecoverySalaCondivisione = cursor.getInt(cursor.getColumnIndexOrThrow(CL_NODO_RECOVERY_SALE));

        // Read with getShort and compared to 1, so this flag reaches PuntoCassa as a boolean,
        // while its sibling column below stays an int.
        boolean reportValoriNutrizionaliChannels = cursor.getShort(cursor.getColumnIndexOrThrow(CL_REPORT_VALORI_NUTRIZIONALI_CHANNELS)) == 1;
        int reportValoriNutrizionaliCassa = cursor.getInt(cursor.getColumnIndexOrThrow(CL_REPORT_VALORI_NUTRIZIONALI_CASSA));
        int satispayFatture = cursor.getInt(cursor.getColumnIndexOrThrow(CL_SATISPAY_FATTURE));
        int showDivisioneconto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_VISUALIZZA_TASTO_DIVISIONE_CONTO));


        // The arguments must match the PuntoCassa constructor's parameter order exactly, because
        // most are ints and the compiler cannot detect two swapped int arguments. When adding a
        // column, insert its value at the matching parameter slot.
        return new PuntoCassa(id, idNegozio, description, idModelloEcr, ipAddress, giornalieroReparti,
                giornalieroIva, giornalieroFinanziari, serieFattura, idListinoVendita,
                codiciBilancia, gestioneDisplay, categoriaDefault, idModelloPreconto, ipAddressPreconto,
                idModelloFattura, ipAddressFattura, idModelloTallon, ipAddressTallon, tastiCategorie,
                idIvaCoperto, idIvaServizio, servizio, serverAndroid,
                stampaNumeroTicket, tipoAcquisizionePeso, ipBilancia, portaBilancia, funzionePreconto,
                ipPuntoCassa, portaCondivisioneConti, idModelloGestioneScarto, ipGestioneScarto,
                portaGestioneOperatori, displayBilancia, barcodeCodiciBilancia, waitingTimeBilancia,
                aggStatoTavoloChiusuraConto, visualizzaPreferiti, bloccaScontrino,
                reportEcrTermica, stampaSituazionePunti, abstractDrawerConfiguration, copiaScontrinoPreconto, localBackup,
                visualizzaTastoContanti, visualizzaTastoSubtotale, serieFatturaDiretta,
                alertTrasmissioniTelematiche, numerazioneFatturaStp, stampaReportCorrispettiviRf,
                stampaReportAliquoteivaRf, stampaReportCassieriRf, stampaReportCategorieRf,
                gestioneAsporto, idListinoAsporto, idIvaAsporto, barcodeScontrino, notifichePreconto,
                autocloseNotifichePreconto, categorieIvaAsporto, fatturaProforma, ristorazione,
                contoRomana, trasmissioneChiusureFiscaliCloud, stampaAssociaCliente,
                abstractPosConfiguration, presentationDisplay, presentationDisplayMode,
                presentationDisplayQuadrant, presentationDisplayAutohide,
                stampaOrdineEstore, idModelloEstore, ipModelloEstore, copieEstore, sleepSpoolerEstore, sleepNeworderEstore,
                venditaServiziImportoZero, raggruppaVenditaVoceGenerica,
                argenteaAmoneyBPE, lotteriaScontrini, xml70, arrotondamento, stampaRicevutapos, copieRicevutapos,
                argenteaAmoneySatispay, satispayStampaRicevute,satispayCopieRicevute,comandaVaiSale, spostaTavoloStampaTallon,ecrTermicaTallonBarcode,ecrTermicaTallonBarcodeGenerico,info_comanda,
                trasforma_elimina_rigo_commento,0,serverPuntiPreparazione,avanzaTurnoComanda,raggruppaMovimentiOrder,descrizioneTurnoImmediato,categorieCanaliEstore, scontrinoDigitale, scontrinoDigitaleSelfOrderConfig,
                paymeStoreId,paymeTermId, testoEliminaCode, headerEliminaCode, metodoStampaComanda, gestioneDisplayEsterno, visualizzaTastoCarte, reportProdottiRf, reportCameriRf, rilevazionePresenze, eliminaCode, stampaComandaAsporto, presaComandaListinoSala,
                variantiMagazzino,serverRing,sumupConfiguration,serieNotaCredito,gestioneMassimoOrdinabile,nodoRecoverySalaCondivisione,reportValoriNutrizionaliChannels,reportValoriNutrizionaliCassa,satispayFatture,showDivisioneconto);
    }

    /**
     * Builds the POS terminal configuration from the model id column. INGENICO_TELIUM and
     * VERIFONE_VX get an ArgenteaAmoneyPay; APOLLO, PROTOCOLLO_17 and SUMUP get an EPay17. Any
     * other model, an id that maps to no model, or an exception during reading all result in null.
     */
    private static AbstractPosConfiguration createAbstractPos(Cursor cursor) {
        try {
            // The lookup sits inside the try, so a failure in ModelloPos.getModelloByID or in
            // reading the column is caught and also returns null.
            ModelloPos modelloPos = ModelloPos.getModelloByID(cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_POS)));
            if (modelloPos != null) {
                switch (modelloPos) {
                    case INGENICO_TELIUM:
                    case VERIFONE_VX:
                        // Argentea-driven terminals receive the POS address and port plus the BPE
                        // port stored in CL_ARGENTEA_PORTA_BPE.
                        return new ArgenteaAmoneyPay(modelloPos, cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_MODELLO_POS)), cursor.getInt(cursor.getColumnIndexOrThrow(CL_PORTA_MODELLO_POS)), cursor.getInt(cursor.getColumnIndexOrThrow(CL_ARGENTEA_PORTA_BPE)));
                    case APOLLO:
                    case PROTOCOLLO_17:
                    case SUMUP:
                        // The three EPay17 models share one constructor that takes the POS address
                        // and port plus the cash-register and device ids that resync stores from
                        // the ingenico17_* keys.
                        return new EPay17(modelloPos, cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_MODELLO_POS)), cursor.getInt(cursor.getColumnIndexOrThrow(CL_PORTA_MODELLO_POS)), cursor.getString(cursor.getColumnIndexOrThrow(CL_ID_CASSA_POS17)), cursor.getString(cursor.getColumnIndexOrThrow(CL_ID_DEVICE_POS17)));
                }
            }
        } catch (Exception e) {
            // Errors are only printed; the caller gets null and cannot tell a failure apart from
            // an unconfigured POS.
            e.printStackTrace();
        }
        // Reached for a null model, a model outside the switch, or after a caught exception.
        return null;
    }

    /**
     * Builds the cash-drawer configuration for the stored drawer model, choosing a subclass per
     * model and reading only the columns that model uses. Models outside the switch, or ids
     * ModelloCassetto does not recognise, give null. Unlike createAbstractPos, the model lookup is
     * outside the try, so a failure there propagates to cursor().
     */
    private static AbstractDrawerConfiguration createAbstractDrawer(Cursor cursor) {
        // Any exception from reading the id column or from getModelloByID is not caught here and
        // propagates to cursor().
        ModelloCassetto modelloCassetto = ModelloCassetto.getModelloByID(cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_CASSETTO)));
        if (modelloCassetto != null) {
            try {
                switch (modelloCassetto) {
                    case GLORY_CI5:
                    // Both Glory models share one branch, which uses the most columns: address,
                    // port, credentials, heartbeat, drawer functions, the fondo-mode flag and the
                    // other-payments setting.
                    case GLORY_CI10: {
                        String ipModelloCassetto = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_MODELLO_CASSETTO));
                        int portaModelloCassetto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_PORTA_MODELLO_CASSETTO));
                        String usernameCassetto = cursor.getString(cursor.getColumnIndexOrThrow(CL_USERNAME_CASSETTO));
                        String passwordCassetto = cursor.getString(cursor.getColumnIndexOrThrow(CL_PASSWORD_CASSETTO));
                        int gloryHeartbeat = cursor.getInt(cursor.getColumnIndexOrThrow(CL_GLORY_HEARTBEAT));
                        int funzioniCassettoAutomatico = cursor.getInt(cursor.getColumnIndexOrThrow(CL_FUNZIONI_CASSETTO_AUTOMATICO));
                        // Only a stored 1 enables fondo mode; resync keeps the raw short, so other
                        // values read as false.
                        boolean gloryFondoMode = cursor.getInt(cursor.getColumnIndexOrThrow(CL_GLORY_FONDO_MODE)) == 1;
                        int cassettoAutomaticoAltriPagamenti = cursor.getInt(cursor.getColumnIndexOrThrow(CL_USA_ALTRI_PAGAMENTI_CASSETTO));
                        return new GloryConfiguration(modelloCassetto, ipModelloCassetto, portaModelloCassetto, usernameCassetto, passwordCassetto, gloryHeartbeat, funzioniCassettoAutomatico, gloryFondoMode, cassettoAutomaticoAltriPagamenti);
                    }
                    // CASHMATIC uses the address and password columns plus the two shared
                    // drawer-function settings; the username and port columns are ignored.
                    case CASHMATIC: {
                        String indirizzoIP = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_MODELLO_CASSETTO));
                        String password = cursor.getString(cursor.getColumnIndexOrThrow(CL_PASSWORD_CASSETTO));
                        int abbinaAperturaCassetto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_FUNZIONI_CASSETTO_AUTOMATICO));
                        int altriPagamenti = cursor.getInt(cursor.getColumnIndexOrThrow(CL_USA_ALTRI_PAGAMENTI_CASSETTO));
                        return new CashMaticConfiguration(modelloCassetto, indirizzoIP, password, abbinaAperturaCassetto, altriPagamenti);
                    }
                    // CIMA reads the same four columns as CASHMATIC and builds its own
                    // configuration type.
                    case CIMA: {
                        String indirizzoIP = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_MODELLO_CASSETTO));
                        String password = cursor.getString(cursor.getColumnIndexOrThrow(CL_PASSWORD_CASSETTO));
                        int abbinaAperturaCassetto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_FUNZIONI_CASSETTO_AUTOMATICO));
                        int altriPagamenti = cursor.getInt(cursor.getColumnIndexOrThrow(CL_USA_ALTRI_PAGAMENTI_CASSETTO));
                        return new CimaConfiguration(modelloCassetto, indirizzoIP, password, abbinaAperturaCassetto, altriPagamenti);
                    }
                    // PAGAMICO is the only branch that reads the POS cashdrawer pairing columns,
                    // turning the first into a boolean through == 1 and passing the copy count as
                    // an int.
                    case PAGAMICO: {
                        String indirizzoIP = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_MODELLO_CASSETTO));
                        String password = cursor.getString(cursor.getColumnIndexOrThrow(CL_PASSWORD_CASSETTO));
                        int abbinaAperturaCassetto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_FUNZIONI_CASSETTO_AUTOMATICO));
                        boolean abbinaCassettoPos = cursor.getInt(cursor.getColumnIndexOrThrow(CL_POS_CASHDRAWER)) == 1;
                        int abbinaCassettoPosCopie = cursor.getInt(cursor.getColumnIndexOrThrow(CL_COPIE_POS_CASHDRAWER));
                        int altriPagamenti = cursor.getInt(cursor.getColumnIndexOrThrow(CL_USA_ALTRI_PAGAMENTI_CASSETTO));
                        return new PagamicoConfiguration(modelloCassetto, indirizzoIP, password, abbinaAperturaCassetto,abbinaCassettoPos,abbinaCassettoPosCopie,altriPagamenti);
                    }
                    // VNE needs only the drawer address and the two shared settings; no
                    // credentials are read.
                    case VNE: {
                        String indirizzoIP = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_MODELLO_CASSETTO));
                        int abbinaAperturaCassetto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_FUNZIONI_CASSETTO_AUTOMATICO));
                        int altriPagamenti = cursor.getInt(cursor.getColumnIndexOrThrow(CL_USA_ALTRI_PAGAMENTI_CASSETTO));
                        return new VneConfiguration(modelloCassetto, indirizzoIP, abbinaAperturaCassetto, altriPagamenti);
                    }
                    // LOGY reads address, port and the two shared settings, and takes its serial
                    // from a column outside the drawer group.
                    case LOGY: {
                        String indirizzoIP = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_MODELLO_CASSETTO));
                        // The serial is taken from the cash point's descrizione column, so
                        // changing that description also changes the value passed as the serial.
                        String seriale = cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE));
                        int porta = cursor.getInt(cursor.getColumnIndexOrThrow(CL_PORTA_MODELLO_CASSETTO));
                        int abbinaAperturaCassetto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_FUNZIONI_CASSETTO_AUTOMATICO));
                        int altriPagamenti = cursor.getInt(cursor.getColumnIndexOrThrow(CL_USA_ALTRI_PAGAMENTI_CASSETTO));
                        return new CashLogyConfiguration(modelloCassetto, indirizzoIP, seriale, porta, abbinaAperturaCassetto,altriPagamenti);
                    }
                    // SAFE_MONEY reuses the credential columns under other meanings: the password
                    // column becomes the PIN and the username column the API key.
                    case SAFE_MONEY: {
                        String indirizzoIP = cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_MODELLO_CASSETTO));
                        String pin = cursor.getString(cursor.getColumnIndexOrThrow(CL_PASSWORD_CASSETTO));
                        String apiKey = cursor.getString(cursor.getColumnIndexOrThrow(CL_USERNAME_CASSETTO));
                        int abbinaAperturaCassetto = cursor.getInt(cursor.getColumnIndexOrThrow(CL_FUNZIONI_CASSETTO_AUTOMATICO));
                        int altriPagamenti = cursor.getInt(cursor.getColumnIndexOrThrow(CL_USA_ALTRI_PAGAMENTI_CASSETTO));
                        return new SafeMoneyConfiguration(modelloCassetto, indirizzoIP, pin, apiKey, abbinaAperturaCassetto,altriPagamenti);
                    }
                }
            } catch (Exception e) {
                // Failures while reading columns or constructing a configuration are printed and
                // fall through to return null.
                e.printStackTrace();
            }
        }
        // Also reached when getModelloByID finds no model for the stored id.
        return null;
    }

    /**
     * Returns null when the meal-voucher model id is 0. Otherwise it builds an ArgenteaAmoneyBPE
     * from the model, address, port and the Argentea RUPP, merchant server and key columns.
     */
    private static ArgenteaAmoneyBPE createAmoneyBPE(Cursor cursor) {
        if (cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_BP)) == 0)
            return null;

        // The id column is read a second time for the model lookup. Whatever
        // ModelloBP.getModelloByID returns for a nonzero id is passed on as is.
        return new ArgenteaAmoneyBPE(ModelloBP.getModelloByID(cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_BP))),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_MODELLO_BP)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_PORTA_MODELLO_BP)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_ARGENTEA_RUPP)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_ARGENTEA_MERCHANT_SERVER)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_ARGENTEA_KEY)));

    }

    /**
     * Returns null when the active column is 0; any other value builds the Satispay configuration
     * from the router address, port, RUPP and QR-code type columns.
     */
    private static ArgenteaAmoneySatisPay createAmoneySatispay(Cursor cursor) {
        if (cursor.getInt(cursor.getColumnIndexOrThrow(CL_SATISPAY_ACTIVE)) == 0)
            return null;

        // The receipt printing and copy columns are not part of this object; cursor() reads them
        // separately and passes them to PuntoCassa.
        return new ArgenteaAmoneySatisPay(cursor.getString(cursor.getColumnIndexOrThrow(CL_SATISPAY_IP_ROUTER)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SATISPAY_PORTA_ROUTER)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_SATISPAY_RUPP)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SATISPAY_TYPE_QRCODE)));
    }

    /**
     * Returns null when the self-order receipt model id is 0; otherwise it passes that id, the
     * printer address and the mode to ScontrinoDigitaleSelfOrderConfig.
     */
    private static ScontrinoDigitaleSelfOrderConfig createConfigSelfOrder(Cursor cursor) {
        if(cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_ECR_SELFORDER))==0)
            return null;

        // The model id is passed as a raw int, not looked up in a model enum as the drawer and POS
        // builders do.
        return new ScontrinoDigitaleSelfOrderConfig(cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_MODELLO_ECR_SELFORDER)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_IP_MODELLO_ECR_SELFORDER)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_MODE_SCONTRINO_DIGITALE_SELFORDER)));
    }


    /**
     * Returns three CREATE INDEX statements for the caller to run after the table exists: on the
     * id, the shop id and the sales price-list id. SQLite index names are unique across the whole
     * database and the statements lack IF NOT EXISTS, so running them twice on the same database
     * fails.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDCF001 ON " + TABLE_NAME + "(" + BaseColumns._ID + ");",
                "CREATE INDEX INDCF002 ON " + TABLE_NAME + "(" + CL_ID_NEGOZIO + ");",
                "CREATE INDEX INDCF003 ON " + TABLE_NAME + "(" + CL_ID_LISTINO_VENDITA + ");"
        };
    }
}

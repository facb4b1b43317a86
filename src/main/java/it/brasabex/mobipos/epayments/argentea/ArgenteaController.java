/*
 * Generates MONETICA.INI and GiftCardConfig.ini in the EPP2 folder of external storage, from the
 * configuration held by the PuntoCassa passed in. Each write method deletes any existing file,
 * recreates it empty and writes its key=value lines in a fixed order, each ending with the
 * platform line separator. MONETICA.INI takes terminal addresses from the POS configuration cast
 * to ArgenteaAmoneyPay, and SatisPay settings, when present, replace some router, RUPP and QR
 * entries. GiftCardConfig.ini takes its server, key, RUPP and address from the BPE settings. Both
 * methods report the outcome as a boolean and return false instead of throwing an exception.
 */
package it.brasabex.mobipos.epayments.argentea;

import android.os.Environment;

import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.model.ModelloPos;

import java.io.File;
import java.io.FileWriter;

public class ArgenteaController {

    /**
     * Resolved under Environment.getExternalStorageDirectory on each write. Only this one level is
     * created when missing, so the storage root itself must already exist.
     */
    public static final String CONFIGURATION_DIR = "EPP2";
    public static final String MONETICA_INI = "MONETICA.INI";
    public static final String GIFTCARD_INI = "GiftCardConfig.ini";

    /**
     * Queried on every write call, so the values written are whatever the cash point returns at
     * that moment.
     */
    private final PuntoCassa pc;

    public ArgenteaController(PuntoCassa pc) {
        this.pc = pc;
    }

    /**
     * POS-side values fall back to an empty value when no ArgenteaAmoneyPay is configured, giving
     * for example a bare IP_POS= line. SatisPay values replace the defaults for IP1, PORTA1,
     * RUPP_ECOMM and POS_SHOW_QRCODE only when getAmoneySatisPay is non-null. Returns true only
     * after the flush and close succeed.
     */
    public boolean writeArgenteaMoneticaIni() {
        // RUPP di default, usato anche per RUPP_ECOMM senza configurazione SatisPay
        String RUPP = "0000000000000000";
        // Declared outside the try so the catch block can close it if writing fails midway.
        FileWriter moneticaWriter = null;
        try {
            File appData = new File(Environment.getExternalStorageDirectory() + File.separator + CONFIGURATION_DIR);
            // mkdir creates only EPP2. If it fails, createNewFile below throws and the method
            // returns false.
            if (!appData.exists())
                appData.mkdir();

            File moneticaINI = new File(appData, File.separator + MONETICA_INI);
            // Deleting and then recreating the file makes it start empty, so the append-mode
            // writer below never keeps lines from an earlier run.
            if (moneticaINI.exists())
                moneticaINI.delete();

            moneticaINI.createNewFile();

            moneticaWriter = new FileWriter(moneticaINI, true);

            // A null configuration is accepted and leads to the empty-value fallbacks below. A
            // configuration of any other subclass throws ClassCastException, which the catch turns
            // into false, leaving an empty file.
            ArgenteaAmoneyPay argenteaAmoneyPay = (ArgenteaAmoneyPay) pc.getAbstractPosConfiguration();

            // Ports are ints formatted with %s, so port 9100 becomes PORTA_POS=9100. A missing
            // configuration gives an empty value rather than 0.
            moneticaWriter.write(String.format("IP_POS=%s%s", (argenteaAmoneyPay != null ? argenteaAmoneyPay.getIpModelloPos() : ""), System.lineSeparator()));
            moneticaWriter.write(String.format("PORTA_POS=%s%s", (argenteaAmoneyPay != null ? argenteaAmoneyPay.getPortaModelloPos() : ""), System.lineSeparator()));
            // IPGCS and PortGCS stay empty in this file; writeArgenteaGiftIni writes their
            // configured values into GiftCardConfig.ini.
            moneticaWriter.write(String.format("IPGCS=%s", System.lineSeparator()));
            moneticaWriter.write(String.format("PortGCS=%s", System.lineSeparator()));
            moneticaWriter.write(String.format("IP1=%s%s", pc.getAmoneySatisPay() != null ? pc.getAmoneySatisPay().getIpRouter() : (argenteaAmoneyPay != null ? argenteaAmoneyPay.getIpModelloPos() : ""), System.lineSeparator()));
            // The backup and second addresses repeat the POS address, never the router's.
            moneticaWriter.write(String.format("IP1_BU=%s%s", (argenteaAmoneyPay != null ? argenteaAmoneyPay.getIpModelloPos() : ""), System.lineSeparator()));
            moneticaWriter.write(String.format("IP2=%s%s", (argenteaAmoneyPay != null ? argenteaAmoneyPay.getIpModelloPos() : ""), System.lineSeparator()));
            // PORTA1 pairs with IP1: it is the router port when SatisPay is set and otherwise the
            // literal 9000, even if a POS port exists.
            moneticaWriter.write(String.format("PORTA1=%s%s", pc.getAmoneySatisPay() != null ? pc.getAmoneySatisPay().getPortaRouterPos() : "9000", System.lineSeparator()));
            moneticaWriter.write(String.format("PORTA1_BU=%s%s", "0001", System.lineSeparator()));
            moneticaWriter.write(String.format("PORTA2=%s%s", (argenteaAmoneyPay != null ? argenteaAmoneyPay.getPortaModelloPos() : ""), System.lineSeparator()));
            // A BPE port of 0 and a missing POS configuration both fall back to 2571. A configured
            // 3000 yields PORTA_BPE=3000.
            moneticaWriter.write(String.format("PORTA_BPE=%s%s", (argenteaAmoneyPay == null || argenteaAmoneyPay.getArgenteaPortaBPE() == 0) ? "2571" : argenteaAmoneyPay.getArgenteaPortaBPE(), System.lineSeparator()));
            moneticaWriter.write(String.format("SERVER1=%s%s", "S1", System.lineSeparator()));
            moneticaWriter.write(String.format("SERVER2=%s%s", "S2", System.lineSeparator()));
            moneticaWriter.write(String.format("SERIAL_PORT=%s%s", "COM1", System.lineSeparator()));
            // Always the default here; the SatisPay RUPP reaches only RUPP_ECOMM further down.
            moneticaWriter.write(String.format("RUPP=%s%s", RUPP, System.lineSeparator()));
            moneticaWriter.write(String.format("MERCHANT_SERVER=%s%s", "MERCHANT_SERVER_PLACEHOLDER", System.lineSeparator()));
            moneticaWriter.write(String.format("CHIAVE=%s%s", "CHIAVE_PLACEHOLDER", System.lineSeparator()));
            moneticaWriter.write(String.format("DATI_CLIENTE=%s%s", "argentea test", System.lineSeparator()));
            moneticaWriter.write(String.format("DEBUG=%s%s", "y", System.lineSeparator()));
            moneticaWriter.write(String.format("IP_RICARICHE=%s%s", (argenteaAmoneyPay != null ? argenteaAmoneyPay.getIpModelloPos() : ""), System.lineSeparator()));
            moneticaWriter.write(String.format("PORTA_RICARICHE=%s%s", (argenteaAmoneyPay != null ? argenteaAmoneyPay.getPortaModelloPos() : ""), System.lineSeparator()));
            moneticaWriter.write(String.format("IP_RICARICHE_BU=%s%s", (argenteaAmoneyPay != null ? argenteaAmoneyPay.getIpModelloPos() : ""), System.lineSeparator()));
            moneticaWriter.write(String.format("PORTA_RICARICHE_BU=%s%s", "0001", System.lineSeparator()));
            moneticaWriter.write(String.format("CHIAVE_RICARICHE=%s%s", "CHIAVE_RICARICHE_PLACEHOLDER", System.lineSeparator()));
            moneticaWriter.write(String.format("MERCHANT_SERVER_RIC=%s%s", "ARG-!-NTSV.GC", System.lineSeparator()));
            // The POS value written just below is one of the names listed here.
            moneticaWriter.write("SCELTE POSSIBILI=INGENICO3070,GEMALTO,DANETWORKS,INGENICOTELIUM,VERIFONE,PINPAD_INTUBATA,VERIFONE_VX,CASTLES_V3_TOUCH" + System.lineSeparator());
            // Only VERIFONE_VX selects VERIFONE_VX. INGENICO_TELIUM, any other model and a missing
            // configuration all write INGENICOTELIUM. equals is called on getModelloPos, so a null
            // model throws and the catch returns false.
            if(argenteaAmoneyPay != null && argenteaAmoneyPay.getModelloPos().equals(ModelloPos.VERIFONE_VX))
                moneticaWriter.write(String.format("POS=%s%s", "VERIFONE_VX", System.lineSeparator()));
            else if(argenteaAmoneyPay != null && argenteaAmoneyPay.getModelloPos().equals(ModelloPos.INGENICO_TELIUM))
                moneticaWriter.write(String.format("POS=%s%s", "INGENICOTELIUM", System.lineSeparator()));
            else
                moneticaWriter.write(String.format("POS=%s%s", "INGENICOTELIUM", System.lineSeparator()));
            moneticaWriter.write("GRASSETTO=" + System.lineSeparator());
            moneticaWriter.write("NORMALE=" + System.lineSeparator());
            moneticaWriter.write(String.format("TMO_IMP=%s%s", "30", System.lineSeparator()));
            moneticaWriter.write(String.format("TMO_PGB=%s%s", "180", System.lineSeparator()));
            moneticaWriter.write(String.format("TMO_STN=%s%s", "60", System.lineSeparator()));
            moneticaWriter.write(String.format("TMO_TOT=%s%s", "120", System.lineSeparator()));
            moneticaWriter.write(String.format("TMO_CHI=%s%s", "120", System.lineSeparator()));
            moneticaWriter.write(String.format("TMO_BPE=%s%s", "120", System.lineSeparator()));
            moneticaWriter.write(String.format("INVIO_NACK_KO=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("ABIL_CHIUS_SCON=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("TMO_ATT_CHIUS_SCON=%s%s", "05", System.lineSeparator()));
            moneticaWriter.write(String.format("STAMPANTE_BACKUP=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("ABIL_SCON_DETT=%s%s", "1", System.lineSeparator()));
            moneticaWriter.write(String.format("SCELTE_ENC=%s%s", "TDES,DES", System.lineSeparator()));
            moneticaWriter.write(String.format("ENCRYPTION_ALGO=%s%s", "DES", System.lineSeparator()));
            moneticaWriter.write(String.format("SSA_NOTIFICATIONS=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("CHIUSURA_LEGACY=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("SET_SERIALNUMBER=%s%s", "0", System.lineSeparator()));
            // PROTOCOLLO_ECR on the next line takes 25 from the list 17,25. The same list-then-key
            // pairing recurs for TIPO_SCAMBIO_IMPORTO and PROVIDER_PROD_ATTIVAZIONE.
            moneticaWriter.write(String.format("POSSIBILI=%s%s", "17,25", System.lineSeparator()));
            moneticaWriter.write(String.format("PROTOCOLLO_ECR=%s%s", "25", System.lineSeparator()));
            moneticaWriter.write(String.format("VERIFONE_PRINT_SCONTRINO=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("VERIFONE_CONFIRM_AMOUNT=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("ENABLE_ESITO_OX=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("ABIL_SCON_DETT_FINANZIARIO_INTUBATA=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("ABIL_SCON_DETT_SERVIZIO_INTUBATA=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("DELETE_LOG_OLDER_THAN_DAYS=%s%s", "365", System.lineSeparator()));
            moneticaWriter.write(String.format("TMO_PAGAMENTO_DTP=%s%s", "120", System.lineSeparator()));
            // Falls back to the same default as the RUPP key above, so without SatisPay both keys
            // carry identical values.
            moneticaWriter.write(String.format("RUPP_ECOMM=%s%s", pc.getAmoneySatisPay() != null ? pc.getAmoneySatisPay().getRUPP() : RUPP, System.lineSeparator()));
            moneticaWriter.write(String.format("IP_SERV_BOLLETE=%s%s", (argenteaAmoneyPay != null ? argenteaAmoneyPay.getIpModelloPos() : ""), System.lineSeparator()));
            moneticaWriter.write(String.format("PORTA_SERV_BOLLETE=%s%s", (argenteaAmoneyPay != null ? argenteaAmoneyPay.getPortaModelloPos() : ""), System.lineSeparator()));
            moneticaWriter.write(String.format("ENABLED_TRANSID_VARIATION=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("SCELTE POSSIBILI=%s%s", "RS232,ETHERNET", System.lineSeparator()));
            moneticaWriter.write(String.format("TIPO_SCAMBIO_IMPORTO=%s%s", "ETHERNET", System.lineSeparator()));
            moneticaWriter.write(String.format("ENABLE_SIGNATURE_FLAG=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("TOTALI_CHIUSURA_SCONTRINO_INSIEME=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("ENABLE_RETRY_ESITO=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("TMO_RETRY_ESITO=%s%s", "30", System.lineSeparator()));
            moneticaWriter.write(String.format("ENABLE_SSL_CONNECTION_GT_INTUBATA=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("ENABLE_EVENT_LOG=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("STAMPA_TICKET_ECR_PROT_17=%s%s", "1", System.lineSeparator()));
            moneticaWriter.write(String.format("POSSIBILI=%s%s", "EURONET,TS", System.lineSeparator()));
            moneticaWriter.write(String.format("PROVIDER_PROD_ATTIVAZIONE=%s%s", "EURONET", System.lineSeparator()));
            moneticaWriter.write(String.format("IP_SERVER_NEW_PROTOCOL_EN=%s%s", "10.168.2.34", System.lineSeparator()));
            moneticaWriter.write(String.format("PORTA_SERVER_NEW_PROTOCOL_EN=%s%s", "0001", System.lineSeparator()));
            moneticaWriter.write(String.format("AUTH_CODE_PATTERNS=%s%s", "|AUT. N.:|,|AUT. N. |", System.lineSeparator()));
            moneticaWriter.write(String.format("TMO_ACK=%s%s", "3", System.lineSeparator()));
            moneticaWriter.write(String.format("BPE_PROTOCOL_V2=%s%s", "1", System.lineSeparator()));
            moneticaWriter.write(String.format("IP_LOCAL_SERVICE=%s%s", "127.0.0.1", System.lineSeparator()));
            moneticaWriter.write(String.format("PORT_LOCAL_SERVICE=%s%s", "40003", System.lineSeparator()));
            // getQrcode gives an int and the fallback is the string 0, so both render as digits;
            // qrcode 1 gives POS_SHOW_QRCODE=1.
            moneticaWriter.write(String.format("POS_SHOW_QRCODE=%s%s", pc.getAmoneySatisPay() != null ? pc.getAmoneySatisPay().getQrcode() : "0", System.lineSeparator()));
            moneticaWriter.write(String.format("TSP_EAN_CODE_MAPPING=%s%s", "0", System.lineSeparator()));
            moneticaWriter.write(String.format("[****************ENF OF FILE *********************]%s",System.lineSeparator()));

            // Flush and close sit inside the try, so a failure to write out buffered data still
            // returns false.
            moneticaWriter.flush();
            moneticaWriter.close();

            return true;
        } catch (Exception ex) {
            if (moneticaWriter != null)
                try { moneticaWriter.close(); } catch (Exception ignored) { }
            return false;
        }
    }

    /**
     * Builds GiftCardConfig.ini the same way: delete, recreate, then write each key in order. The
     * five server fields come from getArgenteaAmoneyBPE, which is called again for each line.
     * Without BPE settings those fields are written empty, and a null field inside them prints as
     * the text null, as String.format does for %s.
     */
    public boolean writeArgenteaGiftIni() {
        try {
            File appData = new File(Environment.getExternalStorageDirectory() + File.separator + CONFIGURATION_DIR);
            if (!appData.exists())
                appData.mkdir();

            File giftCardINI = new File(appData, File.separator + GIFTCARD_INI);
            if (giftCardINI.exists())
                giftCardINI.delete();

            giftCardINI.createNewFile();

            // Append mode does not affect the content here because the file was just recreated
            // empty.
            FileWriter giftCardWriter = new FileWriter(giftCardINI, true);

            giftCardWriter.write(String.format("SERIAL_PORT=%s%s", "COM1", System.lineSeparator()));
            giftCardWriter.write(String.format("TMO_CR=%s%s", "20", System.lineSeparator()));
            giftCardWriter.write(String.format("TMO_SER=%s%s", "40", System.lineSeparator()));
            giftCardWriter.write(String.format("TMO_DISPLAY=%s%s", "30", System.lineSeparator()));
            giftCardWriter.write(String.format("MERCHANTSERVERGCS=%s%s", (pc.getArgenteaAmoneyBPE() != null ? pc.getArgenteaAmoneyBPE().getArgenteaMerchantServer() : ""), System.lineSeparator()));
            giftCardWriter.write(String.format("Key=%s%s", (pc.getArgenteaAmoneyBPE() != null ? pc.getArgenteaAmoneyBPE().getArgenteaKey() : ""), System.lineSeparator()));
            giftCardWriter.write(String.format("RUPPGCS=%s%s", (pc.getArgenteaAmoneyBPE() != null ? pc.getArgenteaAmoneyBPE().getArgenteaRUPP() : ""), System.lineSeparator()));
            giftCardWriter.write(String.format("IPGCS=%s%s", (pc.getArgenteaAmoneyBPE() != null ? pc.getArgenteaAmoneyBPE().getIpModelloBP() : ""), System.lineSeparator()));
            // The int port is formatted as a decimal, so 2580 gives PortGCS=2580. With no BPE
            // settings the value is empty, not 0.
            giftCardWriter.write(String.format("PortGCS=%s%s", (pc.getArgenteaAmoneyBPE() != null ? pc.getArgenteaAmoneyBPE().getPortaModelloBP() : ""), System.lineSeparator()));
            giftCardWriter.write(String.format("SCELTE_ENC=%s%s", "TDES,DES", System.lineSeparator()));
            // TDES is one of the SCELTE_ENC choices on the line above, while MONETICA.INI sets DES
            // for the same key.
            giftCardWriter.write(String.format("ENCRYPTION_ALGO=%s%s", "TDES", System.lineSeparator()));
            giftCardWriter.write(String.format("TERMID=%s%s", "90000001", System.lineSeparator()));
            // Each SCELTE POSSIBILI line lists options for the key written right after it, whose
            // value comes from that list, as in GIFTCARDSERVICE=SSB.
            giftCardWriter.write(String.format("SCELTE POSSIBILI=%s%s", "EURONET,SSB,EPIPOLIISO,STORE2GIFT,ARGENTEA_GIFT,EPIPOLI", System.lineSeparator()));
            giftCardWriter.write(String.format("GIFTCARDSERVICE=%s%s", "SSB", System.lineSeparator()));
            giftCardWriter.write(String.format("SCELTE POSSIBILI=%s%s", "SI,NO", System.lineSeparator()));
            giftCardWriter.write(String.format("ARGENTEA_BUONO=%s%s", "SI", System.lineSeparator()));
            giftCardWriter.write(String.format("SCELTE POSSIBILI=%s%s", "VERIFONE,BUONO_CHIARO", System.lineSeparator()));
            giftCardWriter.write(String.format("BUONO_SERVICE=%s%s", "BUONO_CHIARO", System.lineSeparator()));
            giftCardWriter.write(String.format("DEBUG=%s%s", "y", System.lineSeparator()));
            giftCardWriter.write(String.format("SKIP_RUPP_CHECK=%s%s", "1", System.lineSeparator()));
            giftCardWriter.write(String.format("EAN_GIFT_WHITELIST=%s%s", "1", System.lineSeparator()));
            // Flush and close are inside the try, so any write failure reaches the catch and
            // returns false.
            giftCardWriter.flush();
            giftCardWriter.close();

            return true;
        } catch (Exception ex) {
            // Any Exception yields false, including a failed mkdir that surfaces as an IOException
            // from createNewFile.
            return false;
        }
    }

}

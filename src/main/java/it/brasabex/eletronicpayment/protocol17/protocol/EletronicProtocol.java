package it.brasabex.eletronicpayment.protocol17.protocol;

import android.util.Log;

import it.brasabex.eletronicpayment.protocol17.models.EletronicConfiguration;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The type Eletronic protocol.
 */
public class EletronicProtocol {

    private final String IPterm;
    private final Integer Portaterm;
    private Socket mysocket;
    private char LRC, CodiceComando;
    private String ComandoTra, IDterm, IDcas, ImportoTra, ImportoCash, StanTra;
    private boolean ScontrinoS;
    private volatile String RispoDev;
    private StringBuilder ScontrinoDev;
    private volatile Integer StatoDev;
    private LoggerDefault loggerDefault;

    /**
     * Instantiates a new Eletronic protocol.
     *
     * @param configuration the configuration
     * @param loggerDefault the logger default
     */
    public EletronicProtocol(EletronicConfiguration configuration, LoggerDefault loggerDefault) {
        this.IPterm = configuration.getIPdev();
        this.Portaterm = configuration.getPortadev();
        this.FormattaID(configuration.getIDdev(), configuration.getIDcassa());
        this.LRC = 0;
        this.CodiceComando = 0;
        this.RispoDev = "";
        this.ScontrinoDev = new StringBuilder();
        this.StatoDev = 0;
        this.loggerDefault = loggerDefault;
    }

    /**
     * Gets stato dev.
     *
     * @return the stato dev
     */
    public Integer getStatoDev() {
        return StatoDev;
    }

    /**
     * Init stato dev.
     */
    public void initStatoDev() {
        this.StatoDev = 1;
    }

    /**
     * Get rispo dev string.
     *
     * @return the string
     */
    public String getRispoDev() {
        return RispoDev;
    }

    /**
     * Get scontrino dev string.
     *
     * @return the string
     */
    public String getScontrinoDev() {
        return ScontrinoDev.toString();
    }

    /**
     * Pagamento.
     *
     * @param sImporto   the s importo
     * @param sScontrino the s scontrino
     */
    public void Pagamento(String sImporto, boolean sScontrino) {
        int i = 0;
        StringBuilder res = new StringBuilder();

        this.RispoDev = "";
        this.ScontrinoDev = new StringBuilder();
        this.ScontrinoS = sScontrino;
        this.CalcolaImporto(sImporto);

        for (i = 0; i < 128; i++) {
            res.append(" ");
        }

        String Append = res.toString();
        this.ComandoTra = "\u0002" + this.IDterm + "0P" + this.IDcas + "00000" + this.ImportoTra + Append + "00000000" + '\u0003';
        this.CalcolaLRC(this.ComandoTra);
        this.ComandoTra = this.ComandoTra + this.LRC;
        this.CodiceComando = 'P';
        this.StartTransazione();
    }

    /**
     * Pagamento esteso.
     *
     * @param sImporto   the s importo
     * @param sScontrino the s scontrino
     */
    public void PagamentoEsteso(String sImporto, boolean sScontrino) {
        int i = 0;
        StringBuilder res = new StringBuilder();

        this.RispoDev = "";
        this.ScontrinoDev = new StringBuilder();

        this.ScontrinoS = sScontrino;
        this.CalcolaImporto(sImporto);

        for (i = 0; i < 128; i++) {
            res.append(" ");
        }

        String Append = res.toString();
        this.ComandoTra = "\u0002" + this.IDterm + "0X" + this.IDcas + "00000" + this.ImportoTra + Append + "00000000" + '\u0003';
        this.CalcolaLRC(this.ComandoTra);
        this.ComandoTra = this.ComandoTra + this.LRC;
        this.CodiceComando = 'X';
        this.StartTransazione();
    }

    /**
     * Pagamento cashback.
     *
     * @param sImporto   the s importo
     * @param sCashback  the s cashback
     * @param sScontrino the s scontrino
     */
    public void PagamentoCashback(String sImporto, String sCashback, boolean sScontrino) {
        this.RispoDev = "";
        this.ScontrinoDev = new StringBuilder();
        this.ScontrinoS = sScontrino;
        this.CalcolaImporto(sImporto);
        this.CalcolaCashback(sCashback);
        this.ComandoTra = "\u0002" + this.IDterm + "0M" + this.IDcas + "00000" + this.ImportoTra + "0" + this.ImportoCash + '\u0003';
        this.CalcolaLRC(this.ComandoTra);
        this.ComandoTra = this.ComandoTra + this.LRC;
        this.CodiceComando = 'M';
        this.StartTransazione();
    }

    /**
     * Storno.
     *
     * @param sStan      the s stan
     * @param sPan       the s pan
     * @param sScontrino the s scontrino
     */
    public void Storno(String sStan, String sPan, boolean sScontrino) {
        this.RispoDev = "";
        this.ScontrinoDev = new StringBuilder();
        if (sPan.equals("1") && sScontrino) {
            this.ScontrinoS = true;
            sPan = "2";
        } else {
            this.ScontrinoS = sScontrino;
        }

        this.StanTra = "000000";
        if (!sStan.isEmpty()) {
            this.StanTra = "000000".substring(sStan.length()) + sStan;
        }

        this.ComandoTra = ((("\u0002" + this.IDterm) + "0S") + this.IDcas) + this.StanTra + "0" + sPan + '\u0003';
        this.CalcolaLRC(this.ComandoTra);
        this.ComandoTra = this.ComandoTra + this.LRC;
        this.CodiceComando = 'S';
        this.StartTransazione();
    }

    /**
     * Accredito.
     *
     * @param sImporto   the s importo
     * @param sScontrino the s scontrino
     */
    public void Accredito(String sImporto, boolean sScontrino) {
        this.RispoDev = "";
        this.ScontrinoDev = new StringBuilder();
        this.ScontrinoS = sScontrino;
        this.CalcolaImporto(sImporto);
        this.ComandoTra = "\u0002" + this.IDterm + "0A" + this.IDcas + "00000" + this.ImportoTra + "00000000" + '\u0003';
        this.CalcolaLRC(this.ComandoTra);
        this.ComandoTra = this.ComandoTra + this.LRC;
        this.CodiceComando = 'A';
        this.StartTransazione();
    }

    /**
     * Stato.
     */
    public void Stato() {
        this.RispoDev = "";
        this.ScontrinoDev = new StringBuilder();
        this.ScontrinoS = false;
        this.ComandoTra = "\u0002" + this.IDterm + "0s" + '\u0003';
        this.CalcolaLRC(this.ComandoTra);
        this.ComandoTra = this.ComandoTra + this.LRC;
        this.CodiceComando = 's';
        this.StartTransazione();
    }

    /**
     * Verifica.
     */
    public void Verifica() {
        this.RispoDev = "";
        this.ScontrinoDev = new StringBuilder();
        this.ScontrinoS = false;
        this.ComandoTra = "\u0002" + this.IDterm + "0H" + this.IDcas + "000000000000000000000" + '\u0003';
        this.CalcolaLRC(this.ComandoTra);
        this.ComandoTra = this.ComandoTra + this.LRC;
        this.CodiceComando = 'H';
        this.StartTransazione();
    }

    /**
     * Totali.
     *
     * @param sScontrino the s scontrino
     */
    public void Totali(boolean sScontrino) {
        this.RispoDev = "";
        this.ScontrinoDev = new StringBuilder();
        this.ScontrinoS = sScontrino;
        this.ComandoTra = "\u0002" + this.IDterm + "0T" + this.IDcas + "00000000" + '\u0003';
        this.CalcolaLRC(this.ComandoTra);
        this.ComandoTra = this.ComandoTra + this.LRC;
        this.CodiceComando = 'T';
        this.StartTransazione();
    }

    /**
     * Chiusura.
     *
     * @param sScontrino the s scontrino
     */
    public void Chiusura(boolean sScontrino) {
        this.RispoDev = "";
        this.ScontrinoDev = new StringBuilder();
        this.ScontrinoS = sScontrino;
        this.ComandoTra = "\u0002" + this.IDterm + "0C" + this.IDcas + "000000000000000000000" + '\u0003';
        this.CalcolaLRC(this.ComandoTra);
        this.ComandoTra = this.ComandoTra + this.LRC;
        this.CodiceComando = 'C';
        this.StartTransazione();
    }

    private void FormattaID(String sIDdev, String sIDcassa) {
        if (!sIDdev.isEmpty()) {
            this.IDterm = "00000000".substring(sIDdev.length()) + sIDdev;
        } else {
            this.IDterm = "00000000";
        }

        if (!sIDcassa.isEmpty()) {
            this.IDcas = "00000000".substring(sIDcassa.length()) + sIDcassa;
        } else {
            this.IDcas = "00000000";
        }

    }

    private void CalcolaImporto(String sImporto) {
        int pos = sImporto.indexOf(",");
        if (pos == -1) {
            sImporto = sImporto + "00";
        } else if (pos == sImporto.length() - 1) {
            sImporto = sImporto.substring(0, pos) + "00";
        } else if (pos == sImporto.length() - 2) {
            sImporto = sImporto.substring(0, pos) + sImporto.substring(pos + 1) + "0";
        } else if (pos == sImporto.length() - 3) {
            sImporto = sImporto.substring(0, pos) + sImporto.substring(pos + 1);
        }

        this.ImportoTra = "00000000".substring(sImporto.length()) + sImporto;
    }

    private void CalcolaCashback(String sCashback) {
        int pos = sCashback.indexOf(",");
        if (pos == -1) {
            sCashback = sCashback + "00";
        } else if (pos == sCashback.length() - 1) {
            sCashback = sCashback.substring(0, pos) + "00";
        } else if (pos == sCashback.length() - 2) {
            sCashback = sCashback.substring(0, pos) + sCashback.substring(pos + 1) + "0";
        } else if (pos == sCashback.length() - 3) {
            sCashback = sCashback.substring(0, pos) + sCashback.substring(pos + 1);
        }

        this.ImportoCash = "00000000".substring(sCashback.length()) + sCashback;
    }

    private void CalcolaLRC(String sStringa) {
        this.LRC = 127;
        for (int i = 0; i < sStringa.length(); i++) {
            this.LRC ^= sStringa.charAt(i);
        }
    }

    private void StartTransazione() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            int i = 0;
            Boolean bContinua = true;
            Boolean bAttServTran = true;
            Boolean bAttServSco = true;
            final int CodErrInvioTran = 3;
            final int CodErrRispoDev = 4;
            final int CodErrConnInesi = 7;
            final int CodErrTransErr = 9;
            int Esito = 1;
            InetSocketAddress indirizzo = null;
            StringBuilder sBuffered = null;
            String sSconti = "";
            int cmd = 0;
            OutputStream out = null;
            InputStream in = null;
            Date dataDev = null;

            indirizzo = new InetSocketAddress(IPterm, Portaterm);
            try {
                mysocket = new Socket();
                do {
                    try {
                        mysocket.connect(indirizzo, 1000);
                    } catch (IOException e) {
                        loggerDefault.writeLog("P17 -> StartTransazione -> Open Connection Exception -> " + e.getMessage());
                        mysocket = new Socket();
                    }
                    i++;
                } while (!mysocket.isConnected() && i < 5);

                if (mysocket.isConnected()) {
                    out = mysocket.getOutputStream();
                    in = mysocket.getInputStream();
                    bContinua = true;
                } else {
                    Esito = CodErrConnInesi;
                    bContinua = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                bContinua = false;
                Esito = CodErrConnInesi;

                loggerDefault.writeLog("P17 -> StartTransazione -> Open Connection Exception -> " + e.getMessage());
            }

            if (bContinua && this.ScontrinoS) {
                sBuffered = new StringBuilder();
                String AppoC = "\u0002" + this.IDterm + "0E1\u0003";
                this.CalcolaLRC(AppoC);
                AppoC = AppoC + this.LRC;

                try {
                    bAttServSco = true;
                    mysocket.setSoTimeout(40000);
                    out.write(AppoC.getBytes());
                    Log.d("mio", "Inviato Attiva Scontrino");
                    do {
                        int read = in.read();
                        if (read == -1) {
                            throw new IOException("Connection closed by terminal");
                        }

                        char ch = (char) read;
                        if (ch == '\u0003') {
                            in.read();
                            if (sBuffered.charAt(0) == '\u0006') {
                                bAttServSco = false;
                            } else if (sBuffered.charAt(0) == '\u0015') {
                                // NAK from the terminal
                                bAttServSco = false;
                                Esito = 5;
                                bContinua = false;
                            }
                        } else {
                            sBuffered.append(ch);
                        }
                    } while (bAttServSco);
                } catch (IOException e) {
                    e.printStackTrace();
                    loggerDefault.writeLog("P17 -> StartTransazione -> Get Receipt Exception -> " + e.getMessage());
                }
            }

            if (bContinua) {
                sBuffered = new StringBuilder();
                // write failures and read failures end with different codes
                int CodErrIO = CodErrInvioTran;

                try {
                    bAttServTran = true;
                    mysocket.setSoTimeout(40000);
                    out.write(this.ComandoTra.getBytes());
                    Log.d("mio", "Inviato Comando " + this.CodiceComando);
                    CodErrIO = CodErrRispoDev;
                    do {
                        int read = in.read();
                        if (read == -1) {
                            throw new IOException("Connection closed by terminal");
                        }

                        char ch = (char) read;
                        if (ch == '\u0003') {
                            in.read();
                            if (sBuffered.charAt(0) == '\u0006') {
                                bAttServTran = false;
                            } else if (sBuffered.charAt(0) == '\u0015') {
                                // NAK from the terminal
                                bAttServTran = false;
                                Esito = 5;
                                bContinua = false;
                            }
                        } else {
                            sBuffered.append(ch);
                        }
                    } while (bAttServTran);
                } catch (IOException e) {
                    e.printStackTrace();
                    bContinua = false;
                    Esito = CodErrIO;
                    loggerDefault.writeLog("P17 -> StartTransazione -> IO Exception -> " + e.getMessage());
                }
            }

            if (bContinua) {
                sBuffered = new StringBuilder();

                try {
                    bAttServTran = true;

                    while (bAttServTran) {
                        int read = in.read();
                        if (read != -1) {
                            char ch = (char) read;
                            if (ch == '\u0003') {
                                in.read();
                                if (sBuffered.toString().isEmpty()) {
                                    bAttServTran = false;
                                } else {
                                    sBuffered = new StringBuilder(sBuffered.toString().substring(1));
                                    if (sBuffered.charAt(9) == 'E') {
                                        if (CodiceComando != 'P' && CodiceComando != 'M') {
                                            if (CodiceComando == 'X') {
                                                String sCarta = sBuffered.charAt(47) == '1' ? "Carta Bancomat" : sBuffered.charAt(47) == '2' ? "Carta di Credito" : sBuffered.charAt(47) == '3' ? "Altra Carta" : "";
                                                String sIDACQ = sBuffered.substring(48, 59);
                                                String sSTAN = sBuffered.substring(59, 65);
                                                String sNumOp = sBuffered.substring(65, 71);
                                                String sActionC = sBuffered.substring(71, 74);
                                                if (sBuffered.substring(10, 12).equals("00")) {
                                                    String sPAN = sBuffered.substring(12, 31);
                                                    String sCard = sBuffered.substring(31, 34);
                                                    switch (sCard) {
                                                        case "ICC":
                                                            sCard = "Carta CHIP";
                                                            break;
                                                        case "MAG":
                                                            sCard = "Carta banda magnetica";
                                                            break;
                                                        case "MAN":
                                                            sCard = "Manuale";
                                                            break;
                                                        case "CLS":
                                                            sCard = "Cless Magstripe";
                                                            break;
                                                        case "CLI":
                                                            sCard = "Cless CHIP";
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    String sAutoriz = sBuffered.substring(34, 40);
                                                    String Appo = sBuffered.substring(40, 47);
                                                    Appo = Appo.substring(Appo.length() - 4);
                                                    String sOra = Appo.substring(0, 2) + ":" + Appo.substring(2, 4);
                                                    Appo = sBuffered.substring(40, 47);
                                                    Appo = Appo.substring(0, Appo.length() - 4);
                                                    Appo = Calendar.getInstance().get(1) + Appo;
                                                    dataDev = (new SimpleDateFormat("yyyyD")).parse(Appo);
                                                    String sData = (new SimpleDateFormat("dd/MM/yyyy")).format(dataDev);

                                                    this.RispoDev = "ESITO: ok|DATA: " + sData + "|ORA: " + sOra + "|PAN: " + sPAN + "|TIPO TRANSAZIONE: " + sCard + "|TIPO CARTA: " + sCarta + "|ID ACQUIRER: " + sIDACQ + "|STAN: " + sSTAN + "|NUMERO OPERAZIONE: " + sNumOp + "|CODICE AUTORIZZAZIONE: " + sAutoriz + "|ACTION CODE: " + sActionC + "|";

                                                } else {
                                                    String sCodErr = "";
                                                    switch (sBuffered.substring(10, 12)) {
                                                        case "05":
                                                            sCodErr = "CARTA NON PRESENTE";
                                                            break;
                                                        case "09":
                                                            sCodErr = "TAG da GT non previsto";
                                                            break;
                                                        default:
                                                            sCodErr = sBuffered.substring(12, 36);
                                                            break;
                                                    }
                                                    this.RispoDev = "ESITO: Errore - " + sCodErr + "|TIPO CARTA: " + sCarta + "|ID ACQUIRER: " + sIDACQ + "|STAN: " + sSTAN + "|NUMERO OPERAZIONE: " + sNumOp + "|ACTION CODE: " + sActionC + "|";

                                                    if (!sCodErr.contains("ANNULLATA")) {
                                                        if (sCodErr.contains("NEGATA") || sCodErr.contains("RIFIUTATA")) {
                                                            Esito = 11;
                                                        } else {
                                                            Esito = CodErrTransErr;
                                                        }
                                                    } else {
                                                        Esito = 10;
                                                    }
                                                }
                                            } else if (CodiceComando == 'H') {
                                                String sCarta = sBuffered.charAt(47) == '1' ? "Carta Bancomat" : sBuffered.charAt(47) == '2' ? "Carta di Credito" : sBuffered.charAt(47) == '3' ? "Altra Carta" : "";
                                                String sIDACQ = sBuffered.substring(48, 59);
                                                String sSTAN = sBuffered.substring(59, 65);
                                                String sNumOp = sBuffered.substring(65, 71);
                                                if (sBuffered.substring(10, 12).equals("00")) {
                                                    String sPAN = sBuffered.substring(12, 31);
                                                    String sCard = sBuffered.substring(31, 34);
                                                    switch (sCard) {
                                                        case "ICC":
                                                            sCard = "Carta CHIP";
                                                            break;
                                                        case "MAG":
                                                            sCard = "Carta banda magnetica";
                                                            break;
                                                        case "MAN":
                                                            sCard = "Manuale";
                                                            break;
                                                        case "CLS":
                                                            sCard = "Cless Magstripe";
                                                            break;
                                                        case "CLI":
                                                            sCard = "Cless CHIP";
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    String sAutoriz = sBuffered.substring(34, 40);
                                                    String Appo = sBuffered.substring(40, 47);
                                                    Appo = Appo.substring(Appo.length() - 4);
                                                    String sOra = Appo.substring(0, 2) + ":" + Appo.substring(2, 4);
                                                    Appo = sBuffered.substring(40, 47);
                                                    Appo = Appo.substring(0, Appo.length() - 4);
                                                    Appo = Calendar.getInstance().get(1) + Appo;
                                                    dataDev = (new SimpleDateFormat("yyyyD")).parse(Appo);
                                                    String sData = (new SimpleDateFormat("dd/MM/yyyy")).format(dataDev);

                                                    RispoDev = "ESITO: ok|DATA: " + sData + "|ORA: " + sOra + "|PAN: " + sPAN + "|TIPO TRANSAZIONE: " + sCard + "|TIPO CARTA: " + sCarta + "|ID ACQUIRER: " + sIDACQ + "|STAN: " + sSTAN + "|NUMERO OPERAZIONE: " + sNumOp + "|CODICE AUTORIZZAZIONE: " + sAutoriz + "|";
                                                } else {
                                                    String sCodErr = "";
                                                    switch (sBuffered.substring(10, 12)) {
                                                        case "09":
                                                            sCodErr = "TAG da GT non previsto";
                                                            break;
                                                        default:
                                                            sCodErr = sBuffered.substring(12, 36);
                                                            break;
                                                    }
                                                    RispoDev = "ESITO: Errore - " + sCodErr + "|TIPO CARTA: " + sCarta + "|ID ACQUIRER: " + sIDACQ + "|STAN: " + sSTAN + "|NUMERO OPERAZIONE: " + sNumOp + "|";
                                                    Esito = CodErrTransErr;
                                                }
                                            } else if (CodiceComando == 'S') {
                                                String sCarta = sBuffered.charAt(47) == '1' ? "Carta Bancomat" : sBuffered.charAt(47) == '2' ? "Carta di Credito" : sBuffered.charAt(47) == '3' ? "Altra Carta" : "";
                                                String sIDACQ = sBuffered.substring(48, 59);
                                                String sSTAN = sBuffered.substring(59, 65);
                                                String sNumOp = sBuffered.substring(65, 71);
                                                String sActionC = sBuffered.substring(71, 74);
                                                if (sBuffered.substring(10, 12).equals("00")) {
                                                    String sPAN = sBuffered.substring(12, 31);
                                                    String sCard = sBuffered.substring(31, 34);
                                                    switch (sCard) {
                                                        case "ICC":
                                                            sCard = "Carta CHIP";
                                                            break;
                                                        case "MAG":
                                                            sCard = "Carta banda magnetica";
                                                            break;
                                                        case "MAN":
                                                            sCard = "Manuale";
                                                            break;
                                                        case "CLS":
                                                            sCard = "Cless Magstripe";
                                                            break;
                                                        case "CLI":
                                                            sCard = "Cless CHIP";
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    String Appo = sBuffered.substring(40, 47);
                                                    Appo = Appo.substring(Appo.length() - 4);
                                                    String sOra = Appo.substring(0, 2) + ":" + Appo.substring(2, 4);
                                                    Appo = sBuffered.substring(40, 47);
                                                    Appo = Appo.substring(0, Appo.length() - 4);
                                                    Appo = Calendar.getInstance().get(1) + Appo;
                                                    dataDev = (new SimpleDateFormat("yyyyD")).parse(Appo);
                                                    String sData = (new SimpleDateFormat("dd/MM/yyyy")).format(dataDev);

                                                    RispoDev = "ESITO: ok|DATA: " + sData + "|ORA: " + sOra + "|PAN: " + sPAN + "|TIPO TRANSAZIONE: " + sCard + "|TIPO CARTA: " + sCarta + "|ID ACQUIRER: " + sIDACQ + "|STAN: " + sSTAN + "|NUMERO OPERAZIONE: " + sNumOp + "|ACTION CODE: " + sActionC + "|";
                                                } else {
                                                    String sCodErr = "";
                                                    switch (sBuffered.substring(10, 12)) {
                                                        case "09":
                                                            sCodErr = "TAG da GT non previsto";
                                                            break;
                                                        default:
                                                            sCodErr = sBuffered.substring(12, 36);
                                                            break;
                                                    }
                                                    RispoDev = "ESITO: Errore - " + sCodErr + "|TIPO CARTA: " + sCarta + "|ID ACQUIRER: " + sIDACQ + "|STAN: " + sSTAN + "|NUMERO OPERAZIONE: " + sNumOp + "|ACTION CODE: " + sActionC + "|";
                                                    Esito = CodErrTransErr;
                                                }
                                            }
                                        } else {
                                            // payment (P) and payment with cashback (M)
                                            String sCarta = sBuffered.charAt(47) == '1' ? "Carta Bancomat" : sBuffered.charAt(47) == '2' ? "Carta di Credito" : sBuffered.charAt(47) == '3' ? "Altra Carta" : "";
                                            String sIDACQ = sBuffered.substring(48, 59);
                                            String sSTAN = sBuffered.substring(59, 65);
                                            String sNumOp = sBuffered.substring(65, 71);
                                            if (sBuffered.substring(10, 12).equals("00")) {
                                                String sPAN = sBuffered.substring(12, 31);
                                                String sCard = sBuffered.substring(31, 34);
                                                switch (sCard) {
                                                    case "ICC":
                                                        sCard = "Carta CHIP";
                                                        break;
                                                    case "MAG":
                                                        sCard = "Carta banda magnetica";
                                                        break;
                                                    case "MAN":
                                                        sCard = "Manuale";
                                                        break;
                                                    case "CLS":
                                                        sCard = "Cless Magstripe";
                                                        break;
                                                    case "CLI":
                                                        sCard = "Cless CHIP";
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                String sAutoriz = sBuffered.substring(34, 40);
                                                String Appo = sBuffered.substring(40, 47);
                                                Appo = Appo.substring(Appo.length() - 4);
                                                String sOra = Appo.substring(0, 2) + ":" + Appo.substring(2, 4);
                                                Appo = sBuffered.substring(40, 47);
                                                Appo = Appo.substring(0, Appo.length() - 4);
                                                Appo = Calendar.getInstance().get(1) + Appo;
                                                dataDev = (new SimpleDateFormat("yyyyD")).parse(Appo);
                                                String sData = (new SimpleDateFormat("dd/MM/yyyy")).format(dataDev);

                                                RispoDev = "ESITO: ok|DATA: " + sData + "|ORA: " + sOra + "|PAN: " + sPAN + "|TIPO TRANSAZIONE: " + sCard + "|TIPO CARTA: " + sCarta + "|ID ACQUIRER: " + sIDACQ + "|STAN: " + sSTAN + "|NUMERO OPERAZIONE: " + sNumOp + "|CODICE AUTORIZZAZIONE: " + sAutoriz + "|";
                                            } else {
                                                String sCodErr = "";
                                                switch (sBuffered.substring(10, 12)) {
                                                    case "05":
                                                        sCodErr = "CARTA NON PRESENTE";
                                                        break;
                                                    case "09":
                                                        sCodErr = "TAG da GT non previsto";
                                                        break;
                                                    default:
                                                        sCodErr = sBuffered.substring(12, 36);
                                                        break;
                                                }
                                                RispoDev = "ESITO: Errore - " + sCodErr + "|TIPO CARTA: " + sCarta + "|ID ACQUIRER: " + sIDACQ + "|STAN: " + sSTAN + "|NUMERO OPERAZIONE: " + sNumOp + "|";
                                                Esito = CodErrTransErr;
                                            }
                                        }
                                        bAttServTran = false;
                                    } else if (sBuffered.charAt(9) == 's') {
                                        if (CodiceComando == 's') {
                                            String Appo1 = sBuffered.substring(20, 22);
                                            Appo1 = Appo1 + "/";
                                            String Appo2 = sBuffered.substring(22, 24);
                                            Appo2 = Appo2 + "/";
                                            String Appo3 = "20" + sBuffered.substring(24, 26);
                                            String Appo4 = sBuffered.substring(26, 28);
                                            Appo4 = Appo4 + ":";
                                            String Appo5 = sBuffered.substring(28, 30);
                                            sSconti = "";
                                            if (sBuffered.length() > 31) {
                                                sSconti = sBuffered.substring(31);
                                            }
                                            String stato = "";
                                            switch (sBuffered.charAt(30)) {
                                                case '0':
                                                    stato = "Terminale non configurato";
                                                    break;
                                                case '1':
                                                    stato = "Terminale configurato / NO DLL";
                                                    break;
                                                case '2':
                                                    stato = "Terminale operativo (dopo DLL)";
                                                    break;
                                                case '3':
                                                    stato = "Terminale disallineato (eseguire riavvio manuale)";
                                                    break;
                                                case '4':
                                                    stato = "Chiavi KMPB e/o KPOS corrotte (eseguire primo DLL)";
                                                    break;
                                                case '5':
                                                    stato = "E stato sollecitato un telecaricamento SW";
                                                    break;
                                                default:
                                                    break;
                                            }
                                            bAttServTran = false;
                                            this.RispoDev = "DATA: " + Appo1 + Appo2 + Appo3 + "|ORA: " + Appo4 + Appo5 + "|STATO: " + stato + "|RELEASE: " + sSconti + "|";
                                        } else {
                                            bAttServTran = false;
                                        }
                                    } else if (sBuffered.charAt(9) == 'C') {
                                        if (CodiceComando == 'C') {
                                            String sDatiErr = sBuffered.substring(12, 31).trim();

                                            if (sBuffered.substring(10, 12).equals("00")) {
                                                this.RispoDev = "ESITO: ok|TOTALE IN CENTESIMI POS: " + sBuffered.substring(12, 28) + "|TOTALE IN CENTESIMI DA HOST: " + sBuffered.substring(28, 44) + "|";
                                            } else {
                                                if (sBuffered.substring(10, 12).equals("09")) {
                                                    sDatiErr = "TAG da GT non previsto";
                                                }
                                                this.RispoDev = "ESITO: Errore - " + sDatiErr + "|ACTIONCODE: " + sBuffered.substring(31, 34) + "|";
                                                Esito = CodErrTransErr;
                                            }
                                        }
                                        bAttServTran = false;
                                    } else if (sBuffered.charAt(9) == 'T') {
                                        if (this.CodiceComando == 'T') {
                                            if (sBuffered.substring(10, 12).equals("00")) {
                                                this.RispoDev = "ESITO: ok|TOTALE IN CENTESIMI POS: " + sBuffered.substring(12, 28) + "|";
                                            } else {
                                                String sDatiErr;
                                                if (sBuffered.substring(10, 12).equals("09")) {
                                                    sDatiErr = "TAG da GT non previsto";
                                                } else {
                                                    sDatiErr = sBuffered.substring(12, 31).trim();
                                                }
                                                this.RispoDev = "ESITO: Errore - " + sDatiErr + "|";
                                                Esito = CodErrTransErr;
                                            }
                                        }
                                        bAttServTran = false;
                                    } else if (sBuffered.charAt(9) == 'A') {
                                        String stato = "";
                                        if (CodiceComando == 'A') {
                                            if (sBuffered.substring(10, 12).equals("00")) {
                                                stato = "ok";
                                            } else if (sBuffered.substring(10, 12).equals("09")) {
                                                stato = "Errore - TAG da GT non previsto";
                                            } else {
                                                stato = "Errore";
                                            }

                                            String sPAN = sBuffered.substring(12, 31);

                                            String sCard = sBuffered.substring(31, 34);
                                            switch (sCard) {
                                                case "ICC":
                                                    sCard = "Carta CHIP";
                                                    break;
                                                case "MAG":
                                                    sCard = "Carta banda magnetica";
                                                    break;
                                                case "MAN":
                                                    sCard = "Manuale";
                                                    break;
                                                case "CLS":
                                                    sCard = "Cless Magstripe";
                                                    break;
                                                case "CLI":
                                                    sCard = "Cless CHIP";
                                                    break;
                                            }


                                            String sAutoriz = sBuffered.substring(34, 40);
                                            String sIDACQ = sBuffered.substring(40, 51);
                                            String Appo = sBuffered.substring(51, 58);
                                            Appo = Appo.substring(Appo.length() - 4);
                                            String sOra = Appo.substring(0, 2) + ":" + Appo.substring(2, 4);
                                            Appo = sBuffered.substring(51, 58);
                                            Appo = Appo.substring(0, Appo.length() - 4);
                                            Appo = Calendar.getInstance().get(1) + Appo;
                                            dataDev = (new SimpleDateFormat("yyyyD")).parse(Appo);
                                            String sData = (new SimpleDateFormat("dd/MM/yyyy")).format(dataDev);

                                            this.RispoDev = "ESITO: " + stato + "|DATA: " + sData + "|ORA: " + sOra + "|PAN: " + sPAN + "|TIPO: " + sCard + "|AUTORIZZAZIONE: " + sAutoriz + "|ID ACQUIRER: " + sIDACQ + "|";

                                            if (!stato.equals("ok")) {
                                                Esito = CodErrTransErr;
                                            }
                                        }
                                        bAttServTran = false;
                                    } else {
                                        bAttServTran = false;
                                    }
                                }
                            } else if (ch == '\u0004') {
                                sBuffered = new StringBuilder();
                            } else {
                                sBuffered.append(ch);
                            }
                        } else {
                            throw new IOException("Connection closed by terminal");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    bContinua = false;
                    Esito = CodErrRispoDev;
                    loggerDefault.writeLog("P17 -> StartTransazione -> IO Exception -> " + e.getMessage());
                } catch (ParseException e) {
                    e.printStackTrace();
                    bContinua = false;
                    Esito = CodErrRispoDev;
                    loggerDefault.writeLog("P17 -> StartTransazione -> ParseException -> " + e.getMessage());
                }
            }

            if (bContinua) {
                sBuffered = new StringBuilder();
                final byte[] datibyte = (new String(new char[]{'\u0006', '\u0003', 'z'})).getBytes();

                try {
                    out.write(datibyte);
                    Log.d("mio", "Inviato ACK Comando al terminale");
                } catch (IOException e) {
                    e.printStackTrace();
                    bContinua = false;
                    Esito = CodErrRispoDev;
                    loggerDefault.writeLog("P17 -> StartTransazione -> IO Exception -> " + e.getMessage());
                }

                if (bContinua && this.ScontrinoS && Esito == 1) {
                    try {
                        bAttServSco = true;
                        cmd = 0;

                        // receipt lines arrive in blocks; ESC marks the last one
                        do {
                            int read = in.read();
                            if (read != -1) {
                                char ch = (char) read;
                                if (ch == '\u0003') {
                                    in.read();
                                    if (sBuffered.length() > 0) {
                                        StringBuilder sTemp = new StringBuilder(sBuffered.substring(11));
                                        this.ScontrinoDev.append(sTemp);
                                        sBuffered = new StringBuilder();
                                        out.write((new String(new char[]{'\u0006', '\u0003', 'z'})).getBytes());
                                        Log.d("mio", "Inviato ACK buffer Scontrino al terminale");
                                        if (cmd == 1) {
                                            bAttServSco = false;
                                        }
                                    }
                                } else if (ch != 4) {
                                    sBuffered.append(ch);
                                    if (ch == 27) {
                                        cmd = 1;
                                    }
                                } else {
                                    sBuffered = new StringBuilder();
                                }
                            } else {
                                bAttServSco = false;
                            }
                        } while (bAttServSco);
                    } catch (Exception e) {
                        e.printStackTrace();
                        loggerDefault.writeLog("P17 -> StartTransazione -> Manage Response Exception -> " + e.getMessage());
                    }
                }
            }

            try {
                mysocket.close();
                out.close();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                loggerDefault.writeLog("P17 -> StartTransazione -> Close Connection Exception -> " + e.getMessage());
            }

            StatoDev = (Esito == 1) ? 2 : Esito;
        });

        executor.shutdownNow();
    }
}

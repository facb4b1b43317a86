package it.brasabex.eletronicpayment.protocol17;

import it.brasabex.eletronicpayment.protocol17.evalue.ErrorCode;
import it.brasabex.eletronicpayment.protocol17.evalue.OperationCode;
import it.brasabex.eletronicpayment.protocol17.evalue.TranctionStatus;
import it.brasabex.eletronicpayment.protocol17.models.EletronicConfiguration;
import it.brasabex.eletronicpayment.protocol17.models.EletronicResponse;
import it.brasabex.eletronicpayment.protocol17.protocol.EletronicProtocol;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

/**
 * Runs one protocol 17 command and waits for its end: EletronicProtocol works on its own thread
 * and its state (getStatoDev) stays 1 while the command runs, 2 when it ends well, or else the
 * error code of the command.
 */
public class PagamentoElettronic17 {
    private final EletronicConfiguration configuration;
    private final LoggerDefault loggerDefault;

    public PagamentoElettronic17(EletronicConfiguration configuration, LoggerDefault loggerDefault) {
        this.configuration = configuration;
        this.loggerDefault = loggerDefault;
    }

    /**
     * Pays an amount written with a comma for decimals ("12,30").
     */
    public EletronicResponse pagamento(String importo, boolean stampaScontrino) throws InterruptedException {
        EletronicProtocol protocol = new EletronicProtocol(configuration, loggerDefault);
        protocol.initStatoDev();
        protocol.Pagamento(importo, stampaScontrino);
        return attendiRisposta(protocol, OperationCode.PAGAMENTO);
    }

    public EletronicResponse chiusura(boolean stampaScontrino) throws InterruptedException {
        EletronicProtocol protocol = new EletronicProtocol(configuration, loggerDefault);
        protocol.initStatoDev();
        protocol.Chiusura(stampaScontrino);
        return attendiRisposta(protocol, OperationCode.CHIUSURA);
    }

    private EletronicResponse attendiRisposta(EletronicProtocol protocol, OperationCode operationCode) throws InterruptedException {
        long fine = System.currentTimeMillis() + configuration.getTimeoutComando() * 1000L;
        while (protocol.getStatoDev() == 1 && System.currentTimeMillis() < fine) {
            Thread.sleep(100);
        }
        int stato = protocol.getStatoDev();
        String risposta = protocol.getRispoDev();
        loggerDefault.writeLog("P17 -> " + operationCode + " -> stato " + stato + " -> " + risposta);
        ErrorCode errorCode = ErrorCode.fromStato(stato);
        TranctionStatus status = errorCode == ErrorCode.NONE ? TranctionStatus.COMPLETE : TranctionStatus.COMPLETWERR;
        return new EletronicResponse(status, operationCode, errorCode, errorCode.getDescrizione(), risposta,
                protocol.getScontrinoDev(), campo(risposta, "STAN"), campo(risposta, "NUMERO OPERAZIONE"));
    }

    /**
     * A field of the answer text "NOME: valore|", or "" when the answer has none.
     */
    private static String campo(String risposta, String nome) {
        int inizio = risposta.indexOf("|" + nome + ": ");
        if (inizio == -1) {
            return "";
        }
        inizio += nome.length() + 3;
        return risposta.substring(inizio, risposta.indexOf('|', inizio));
    }
}

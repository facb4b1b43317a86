/*
 * Drives a networked scale over a plain TCP socket. Each method except manageWaageError opens a
 * fresh connection to the IP and port held by the PuntoCassa, writes a command byte after the
 * prefix byte (sometimes followed by a CRLF-terminated ASCII payload), reads a reply line and
 * closes everything. Replies are mapped to WaageResponse status strings: the listed E-codes become
 * error names, any other line counts as COMPLETED, and any exception is logged and becomes
 * EXCEPTION. manageWaageError turns those status strings into localized texts. No connection is
 * kept between calls, so the methods need no call order; checkout02 has the longest exchange,
 * reading a weight, acknowledging its checksum and then sending the price and optionally the
 * description.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.PromozioneProdotto;
import it.brasabex.mobipos.models.waage.WaageResponse;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless apart from the Context, so one instance can serve every scale exchange; each call
 * builds and tears down its own socket and streams.
 */
public class WaageController {

    /**
     * Used to resolve localized message resources and to get the MainLogger instance for exception
     * and checksum logging.
     */
    private final Context mContext;

    public WaageController(final Context context) {
        this.mContext = context;
    }

    /**
     * Turns the status string of a WaageResponse into a user-facing text from the string
     * resources. RECORD_LENGHT_NOT_VALID and DATA_NOT_VALID share one text, and any status not
     * listed falls to the default. For example, "ERROR_TARA_RANGE" yields R.string.bil15.
     */
    public String manageWaageError(final WaageResponse response) {
        String result;
        // A Java switch on a String throws NullPointerException when the value is null, so the
        // response must carry a non-null message.
        switch (response.getMessage()) {
            case "COMMAND_NOT_VALID":
                result = mContext.getResources().getString(R.string.waage2);
                break;
            case "RECORD_LENGHT_NOT_VALID":
            case "DATA_NOT_VALID":
                result = mContext.getResources().getString(R.string.waage1);
                break;
            case "ERROR_WEIGHT":
                result = mContext.getResources().getString(R.string.bil13);
                break;
            case "ERROR_WEIGHT_RANGE":
                result = mContext.getResources().getString(R.string.bil26);
                break;
            case "ERROR_TARA":
                result = mContext.getResources().getString(R.string.bil14);
                break;
            case "ERROR_TARA_RANGE":
                result = mContext.getResources().getString(R.string.bil15);
                break;
            case "BLOCKED_TARA":
                result = mContext.getResources().getString(R.string.warning);
                break;
            case "INVALID_CHECKSUM":
                result = mContext.getResources().getString(R.string.bil24);
                break;
            // Reached for "EXCEPTION", "COMPLETED" and any unknown status, so callers should only
            // call this for responses they already treat as failures.
            default:
                result = mContext.getResources().getString(R.string.waage4);
                break;
        }

        return result;
    }

    /**
     * Sends the zero command and maps the single reply line to a status; on success no payload is
     * attached, unlike setTara and clearTara. This exchange uses the longest timeouts in the
     * class, 10 seconds.
     */
    public WaageResponse setZeroBalance(final PuntoCassa puntoCassa) {
        WaageResponse result;
        Socket m_socket = null;
        DataOutputStream m_out = null;
        InputStreamReader m_responseIn = null;
        BufferedReader m_stringResponse = null;
        try {
            m_socket = new Socket();
            SocketAddress m_socketAddress = new InetSocketAddress(puntoCassa.getIpBilancia(), puntoCassa.getPortaBilancia());

            // The connect timeout bounds reaching the scale, while setSoTimeout bounds each later
            // read, so a silent scale ends readLine with a SocketTimeoutException that the catch
            // turns into EXCEPTION.
            m_socket.connect(m_socketAddress, 10000);
            m_socket.setSoTimeout(10000);
            m_out = new DataOutputStream(m_socket.getOutputStream());
            // every command starts with the 127 prefix byte
            m_out.write(127);
            m_out.write(118);
            m_out.flush();
            m_responseIn = new InputStreamReader(m_socket.getInputStream());
            m_stringResponse = new BufferedReader(m_responseIn);
            // readLine blocks until the scale sends a line terminator, the read timeout expires or
            // the stream ends.
            String serverResponse = m_stringResponse.readLine();
            // A null line means the scale closed the stream without replying, which is reported
            // like a failed connection.
            if(serverResponse == null) {
                return new WaageResponse("EXCEPTION");
            } else {
                // Codes are compared case-insensitively, so "e01" maps the same as "E01".
                if(serverResponse.equalsIgnoreCase("E01")) {
                    return new WaageResponse("COMMAND_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E02")) {
                    return new WaageResponse("DATA_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E03")) {
                    return new WaageResponse("RECORD_LENGHT_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E04")) {
                    return new WaageResponse("ERROR_WEIGHT_RANGE");
                } else if(serverResponse.equalsIgnoreCase("E05")) {
                    return new WaageResponse("ERROR_WEIGHT");
                } else if(serverResponse.equalsIgnoreCase("E07")) {
                    return new WaageResponse("ERROR_TARA");
                } else if(serverResponse.equalsIgnoreCase("E08")) {
                    return new WaageResponse("ERROR_TARA_RANGE");
                } else if(serverResponse.equalsIgnoreCase("E09")) {
                    return new WaageResponse("BLOCKED_TARA");
                } else {
                    return new WaageResponse("COMPLETED");
                }
            }
        } catch (Exception e) {
            // The stack trace is flattened with Arrays.toString into one log line; the returned
            // status carries no detail of the cause.
            MainLogger.getInstance(mContext).writeLog("WAAGE EXCEPTION " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            result = new WaageResponse("EXCEPTION");
        } finally {
            // Closes reader, wrapped input reader, output stream and socket in that order; a
            // failure while closing is swallowed so it cannot replace the result already chosen.
            try {
                if(m_stringResponse != null) {
                    m_stringResponse.close();
                }

                if(m_responseIn != null) {
                    m_responseIn.close();
                }

                if(m_out != null) {
                    m_out.close();
                }

                if(m_socket != null) {
                    m_socket.close();
                }
            } catch (Exception ignored) {}
        }

        // Only reached after the catch block, because every path through the try returns directly.
        return result;
    }

    /**
     * Same exchange as setZeroBalance with a different command byte and 5-second timeouts, but on
     * success the raw reply line is kept in the response for the caller.
     */
    public WaageResponse setTara(final PuntoCassa puntoCassa) {
        WaageResponse result;
        Socket m_socket = null;
        DataOutputStream m_out = null;
        InputStreamReader m_responseIn = null;
        BufferedReader m_stringResponse = null;
        try {
            m_socket = new Socket();
            SocketAddress m_socketAddress = new InetSocketAddress(puntoCassa.getIpBilancia(), puntoCassa.getPortaBilancia());

            m_socket.connect(m_socketAddress, 5000);
            m_socket.setSoTimeout(5000);
            m_out = new DataOutputStream(m_socket.getOutputStream());
            m_out.write(127);
            m_out.write(125);
            m_out.flush();
            m_responseIn = new InputStreamReader(m_socket.getInputStream());
            m_stringResponse = new BufferedReader(m_responseIn);
            String serverResponse = m_stringResponse.readLine();
            if(serverResponse == null) {
                return new WaageResponse("EXCEPTION");
            } else {
                if(serverResponse.equalsIgnoreCase("E01")) {
                    return new WaageResponse("COMMAND_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E02")) {
                    return new WaageResponse("DATA_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E03")) {
                    return new WaageResponse("RECORD_LENGHT_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E04")) {
                    return new WaageResponse("ERROR_WEIGHT_RANGE");
                } else if(serverResponse.equalsIgnoreCase("E05")) {
                    return new WaageResponse("ERROR_WEIGHT");
                } else if(serverResponse.equalsIgnoreCase("E07")) {
                    return new WaageResponse("ERROR_TARA");
                } else if(serverResponse.equalsIgnoreCase("E08")) {
                    return new WaageResponse("ERROR_TARA_RANGE");
                } else if(serverResponse.equalsIgnoreCase("E09")) {
                    return new WaageResponse("BLOCKED_TARA");
                } else {
                    // The raw line is passed on unparsed; interpreting it is left to the caller.
                    return new WaageResponse("COMPLETED", serverResponse);
                }
            }
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("WAAGE EXCEPTION " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            result = new WaageResponse("EXCEPTION");
        } finally {
            try {
                if(m_stringResponse != null) {
                    m_stringResponse.close();
                }

                if(m_responseIn != null) {
                    m_responseIn.close();
                }

                if(m_out != null) {
                    m_out.close();
                }

                if(m_socket != null) {
                    m_socket.close();
                }
            } catch (Exception ignored) {}
        }

        return result;
    }

    /**
     * Same exchange pattern as setTara with its own command byte; a successful reply is returned
     * as payload.
     */
    public WaageResponse clearTara(final PuntoCassa puntoCassa) {
        WaageResponse result;
        Socket m_socket = null;
        DataOutputStream m_out = null;
        InputStreamReader m_responseIn = null;
        BufferedReader m_stringResponse = null;
        try {
            m_socket = new Socket();
            SocketAddress m_socketAddress = new InetSocketAddress(puntoCassa.getIpBilancia(), puntoCassa.getPortaBilancia());

            m_socket.connect(m_socketAddress, 5000);
            m_socket.setSoTimeout(5000);
            m_out = new DataOutputStream(m_socket.getOutputStream());
            m_out.write(127);
            m_out.write(124);
            m_out.flush();
            m_responseIn = new InputStreamReader(m_socket.getInputStream());
            m_stringResponse = new BufferedReader(m_responseIn);
            String serverResponse = m_stringResponse.readLine();
            if(serverResponse == null) {
                return new WaageResponse("EXCEPTION");
            } else {
                if(serverResponse.equalsIgnoreCase("E01")) {
                    return new WaageResponse("COMMAND_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E02")) {
                    return new WaageResponse("DATA_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E03")) {
                    return new WaageResponse("RECORD_LENGHT_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E04")) {
                    return new WaageResponse("ERROR_WEIGHT_RANGE");
                } else if(serverResponse.equalsIgnoreCase("E05")) {
                    return new WaageResponse("ERROR_WEIGHT");
                } else if(serverResponse.equalsIgnoreCase("E07")) {
                    return new WaageResponse("ERROR_TARA");
                } else if(serverResponse.equalsIgnoreCase("E08")) {
                    return new WaageResponse("ERROR_TARA_RANGE");
                } else if(serverResponse.equalsIgnoreCase("E09")) {
                    return new WaageResponse("BLOCKED_TARA");
                } else {
                    // As in setTara, the raw reply line travels back in the COMPLETED response.
                    return new WaageResponse("COMPLETED", serverResponse);
                }
            }
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("WAAGE EXCEPTION " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            result = new WaageResponse("EXCEPTION");
        } finally {
            try {
                if(m_stringResponse != null) {
                    m_stringResponse.close();
                }

                if(m_responseIn != null) {
                    m_responseIn.close();
                }

                if(m_out != null) {
                    m_out.close();
                }

                if(m_socket != null) {
                    m_socket.close();
                }
            } catch (Exception ignored) {}
        }

        return result;
    }

    /**
     * One method covers two commands: alsoTara selects which command byte follows the prefix, and
     * the reply handling is the same as in setTara.
     */
    public WaageResponse sbloccaTara(final PuntoCassa puntoCassa, final boolean alsoTara) {
        WaageResponse result;
        Socket m_socket = null;
        DataOutputStream m_out = null;
        InputStreamReader m_responseIn = null;
        BufferedReader m_stringResponse = null;
        try {
            m_socket = new Socket();
            SocketAddress m_socketAddress = new InetSocketAddress(puntoCassa.getIpBilancia(), puntoCassa.getPortaBilancia());

            m_socket.connect(m_socketAddress, 5000);
            m_socket.setSoTimeout(5000);
            m_out = new DataOutputStream(m_socket.getOutputStream());
            m_out.write(127);
            // The byte sent when alsoTara is false is the same one setAndBloccaTaraPreimpostata
            // writes after its tara value.
            if(alsoTara) {
                m_out.write(120);
            } else {
                m_out.write(121);
            }
            m_out.flush();
            m_responseIn = new InputStreamReader(m_socket.getInputStream());
            m_stringResponse = new BufferedReader(m_responseIn);
            String serverResponse = m_stringResponse.readLine();
            if(serverResponse == null) {
                return new WaageResponse("EXCEPTION");
            } else {
                if(serverResponse.equalsIgnoreCase("E01")) {
                    return new WaageResponse("COMMAND_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E02")) {
                    return new WaageResponse("DATA_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E03")) {
                    return new WaageResponse("RECORD_LENGHT_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E04")) {
                    return new WaageResponse("ERROR_WEIGHT_RANGE");
                } else if(serverResponse.equalsIgnoreCase("E05")) {
                    return new WaageResponse("ERROR_WEIGHT");
                } else if(serverResponse.equalsIgnoreCase("E07")) {
                    return new WaageResponse("ERROR_TARA");
                } else if(serverResponse.equalsIgnoreCase("E08")) {
                    return new WaageResponse("ERROR_TARA_RANGE");
                } else if(serverResponse.equalsIgnoreCase("E09")) {
                    return new WaageResponse("BLOCKED_TARA");
                } else {
                    return new WaageResponse("COMPLETED", serverResponse);
                }
            }
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("WAAGE EXCEPTION " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            result = new WaageResponse("EXCEPTION");
        } finally {
            try {
                if(m_stringResponse != null) {
                    m_stringResponse.close();
                }

                if(m_responseIn != null) {
                    m_responseIn.close();
                }

                if(m_out != null) {
                    m_out.close();
                }

                if(m_socket != null) {
                    m_socket.close();
                }
            } catch (Exception ignored) {}
        }

        return result;
    }

    /**
     * Sends a preset tara value, then a second command byte, and reads a single reply line for
     * both writes; success carries no payload.
     */
    public WaageResponse setAndBloccaTaraPreimpostata(final PuntoCassa puntoCassa, final double tara) {
        WaageResponse result;
        Socket m_socket = null;
        DataOutputStream m_out = null;
        InputStreamReader m_responseIn = null;
        BufferedReader m_stringResponse = null;
        try {
            m_socket = new Socket();
            SocketAddress m_socketAddress = new InetSocketAddress(puntoCassa.getIpBilancia(), puntoCassa.getPortaBilancia());

            m_socket.connect(m_socketAddress, 5000);
            m_socket.setSoTimeout(5000);
            m_out = new DataOutputStream(m_socket.getOutputStream());
            m_out.write(127);
            m_out.write(122);
            // The formatted value loses its decimal separator and is left-padded with zeros to 6
            // characters; for example, if Utils.decimalFormat gives "0,25", it becomes "025" and
            // then "000025". leftPad never truncates, so a longer value is sent at full length.
            String taraString = StringUtils.leftPad(Utils.decimalFormat(tara).replace(",", "").replace(".", ""), 6, "0").trim() + "\r\n";
            m_out.writeBytes(taraString);
            m_out.flush();
            // This byte is written without a new prefix byte, directly after the CRLF-terminated
            // tara value.
            m_out.write(121);
            m_out.flush();
            m_responseIn = new InputStreamReader(m_socket.getInputStream());
            m_stringResponse = new BufferedReader(m_responseIn);
            // Only one line is read after both commands, so any further reply the scale sends
            // stays unread when the socket closes.
            String serverResponse = m_stringResponse.readLine();
            if(serverResponse == null) {
                return new WaageResponse("EXCEPTION");
            } else {
                if(serverResponse.equalsIgnoreCase("E01")) {
                    return new WaageResponse("COMMAND_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E02")) {
                    return new WaageResponse("DATA_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E03")) {
                    return new WaageResponse("RECORD_LENGHT_NOT_VALID");
                } else if(serverResponse.equalsIgnoreCase("E04")) {
                    return new WaageResponse("ERROR_WEIGHT_RANGE");
                } else if(serverResponse.equalsIgnoreCase("E05")) {
                    return new WaageResponse("ERROR_WEIGHT");
                } else if(serverResponse.equalsIgnoreCase("E07")) {
                    return new WaageResponse("ERROR_TARA");
                } else if(serverResponse.equalsIgnoreCase("E08")) {
                    return new WaageResponse("ERROR_TARA_RANGE");
                } else if(serverResponse.equalsIgnoreCase("E09")) {
                    return new WaageResponse("BLOCKED_TARA");
                } else {
                    // The reply text is discarded on success; callers only see the status.
                    return new WaageResponse("COMPLETED");
                }
            }
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("WAAGE EXCEPTION " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            result = new WaageResponse("EXCEPTION");
        } finally {
            try {
                if(m_stringResponse != null) {
                    m_stringResponse.close();
                }

                if(m_responseIn != null) {
                    m_responseIn.close();
                }

                if(m_out != null) {
                    m_out.close();
                }

                if(m_socket != null) {
                    m_socket.close();
                }
            } catch (Exception ignored) {}
        }

        return result;
    }

    /**
     * Reads the weight from the scale, acknowledges its checksum, then, when the weight is
     * positive, sends the product price (after any applicable promotion) and optionally the
     * receipt description back to the scale. The returned COMPLETED response carries the weight
     * data without its checksum character.
     */
    public WaageResponse checkout02(final PuntoCassa puntoCassa, final Prodotto prodotto, final PromozioneProdotto promo, final FidelitySaleObject saledFidelity) {
        WaageResponse result;
        Socket m_socket = null;
        DataOutputStream m_out = null;
        InputStreamReader m_responseIn = null;
        BufferedReader m_stringResponse = null;
        try {
            // A non-zero configured wait, in milliseconds, is slept before connecting so the
            // weighing can settle; zero skips the delay and the log line.
            if(puntoCassa.getWaitingTimeBilancia() != 0) {
                MainLogger.getInstance(mContext).writeLog("WAAGE - TEMPO DI ASSESTAMENTO " + puntoCassa.getWaitingTimeBilancia() + " ms");
                Thread.sleep(puntoCassa.getWaitingTimeBilancia());
            }

            m_socket = new Socket();
            SocketAddress m_socketAddress = new InetSocketAddress(puntoCassa.getIpBilancia(), puntoCassa.getPortaBilancia());
            m_socket.connect(m_socketAddress, 7000);
            m_socket.setSoTimeout(7000);
            m_out = new DataOutputStream(m_socket.getOutputStream());
            // The reader is built before the command is written, so it is ready when the reply
            // arrives.
            m_responseIn = new InputStreamReader(m_socket.getInputStream());
            m_stringResponse = new BufferedReader(m_responseIn);
            m_out.write(127);
            m_out.write(126);
            m_out.flush();
            String serverResponse = m_stringResponse.readLine();
            // A closed stream is treated as the reply "0" rather than as a failure, which skips
            // the checksum step below and still goes on to parse a weight.
            if(serverResponse == null) serverResponse = "0";

            if(serverResponse.equalsIgnoreCase("E01")) {
                return new WaageResponse("COMMAND_NOT_VALID");
            } else if(serverResponse.equalsIgnoreCase("E02")) {
                return new WaageResponse("DATA_NOT_VALID");
            } else if(serverResponse.equalsIgnoreCase("E03")) {
                return new WaageResponse("RECORD_LENGHT_NOT_VALID");
            } else if(serverResponse.equalsIgnoreCase("E04")) {
                return new WaageResponse("ERROR_WEIGHT_RANGE");
            } else if(serverResponse.equalsIgnoreCase("E05")) {
                return new WaageResponse("ERROR_WEIGHT");
            } else if(serverResponse.equalsIgnoreCase("E07")) {
                return new WaageResponse("ERROR_TARA");
            } else if(serverResponse.equalsIgnoreCase("E08")) {
                return new WaageResponse("ERROR_TARA_RANGE");
            } else if(serverResponse.equalsIgnoreCase("E09")) {
                return new WaageResponse("BLOCKED_TARA");
            } else {
                // Any reply other than "0" is taken to carry a checksum character at index 5,
                // after the part returned by Utils.substring(serverResponse, 5); a shorter reply
                // makes substring throw, ending in EXCEPTION.
                if(!serverResponse.equalsIgnoreCase("0")) {
                    String data = Utils.substring(serverResponse, 5);
                    String checksum = serverResponse.substring(5, 6);
                    // tell the scale whether the checksum matched (1 = mismatch, 0 = ok)
                    if(!checksum.equalsIgnoreCase(Utils.waageChecksum(data))) {
                        MainLogger.getInstance(mContext).writeLog("WAAGE - CRC CRACKED");
                        m_out.write(127);
                        m_out.write(1);
                        m_out.flush();
                        return new WaageResponse("INVALID_CHECKSUM");
                    } else {
                        MainLogger.getInstance(mContext).writeLog("WAAGE - CRC OK");
                        m_out.write(127);
                        m_out.write(0);
                        m_out.flush();
                        // From here on the reply is only the data part, so the checksum character
                        // is neither parsed as weight nor returned to the caller.
                        serverResponse = data;
                    }
                }

                // Starts from the list price; without a promotion the scale is sent this value
                // unchanged.
                double promoValue = prodotto.getPrice();
                // A promotion counts only when it is open to everyone or when a fidelity sale is
                // present; for example, a fidelity-only promo with a null saledFidelity leaves the
                // list price.
                if(promo != null && (!promo.isSoloFidelizzati() || saledFidelity != null)) {
                    switch (promo.getTipoOfferta()) {
                        case OFFERTAEURO:
                            // The euro amount acts as the promotional price, capped at the list
                            // price: price 10.00 with scontoEuro 7.50 gives 7.50, while scontoEuro
                            // 12.00 keeps 10.00.
                            promoValue = Math.min(promo.getScontoEuro(), promoValue);
                            break;
                        case OFFERTAPERCENTUALE:
                            // Percentage off the list price: price 10.00 with 20 percent gives
                            // 10.00 - 20 * 10.00 / 100 = 8.00.
                            promoValue = promoValue - (promo.getPercentualeSconto() * promoValue / 100);
                            break;
                        default:
                            break;
                    }
                }

                // The price is rounded to 2 decimals before formatting, and the weight below to 3.
                double prezzo = Precision.round(promoValue, 2, 4);
                // The conversion of the scale data into a weight string is done by
                // MobiposController; its comma is replaced before parsing, and a non-numeric
                // result throws NumberFormatException, caught as EXCEPTION.
                String peso = MobiposController.waageToPeso(serverResponse, null);
                double pesoD = Precision.round(Double.parseDouble(Utils.replaceComma(peso)), 3, 4);

                // Price and description are only sent for a positive weight; a zero or negative
                // reading still returns COMPLETED with the data.
                if(pesoD > 0) {
                    // The description is sent only when the PuntoCassa enables the scale display;
                    // the reply line that follows is read but not checked.
                    if(puntoCassa.getDisplayBilancia()) {
                        m_out.write(127);
                        m_out.write(105);
                        String desc256 = prodotto.getDescrizioneScontrino() + "\r\n";
                        m_out.writeBytes(desc256);
                        m_out.flush();
                        m_stringResponse.readLine();
                    }

                    // The price command is followed by the price as 6 zero-padded digits without
                    // separator, e.g. a formatted "8,00" becomes "000800"; its reply line is read
                    // and ignored.
                    m_out.write(127);
                    m_out.write(119);
                    String prezzoStr = StringUtils.leftPad(Utils.decimalFormat(prezzo).replace(",", "").replace(".", ""), 6, "0").trim() + "\r\n";
                    m_out.writeBytes(prezzoStr);
                    m_out.flush();
                    m_stringResponse.readLine();
                }

                // Success does not depend on the replies to the description and price commands,
                // only on reaching this point without an exception.
                return new WaageResponse("COMPLETED", serverResponse);
            }
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("WAAGE EXCEPTION " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            result = new WaageResponse("EXCEPTION");
        } finally {
            try {
                if(m_stringResponse != null) {
                    m_stringResponse.close();
                }

                if(m_responseIn != null) {
                    m_responseIn.close();
                }

                if(m_out != null) {
                    m_out.close();
                }

                if(m_socket != null) {
                    m_socket.close();
                }
            } catch (Exception ignored) {}
        }

        return result;
    }

    /**
     * Sends one display row to the scale: the item value it, the row total and the running total
     * packed into fixed-width digit fields, then optionally a description. Replies are read only
     * to pace the exchange and are never checked, with 3-second timeouts.
     */
    public WaageResponse writeOnDisplay(final PuntoCassa puntoCassa, final String it, final double totaleRiga, final double totaleAttuale, final String descrizione) {
        WaageResponse result;
        Socket m_socket = null;
        DataOutputStream m_out = null;
        InputStreamReader m_responseIn = null;
        BufferedReader m_stringResponse = null;
        try {
            m_socket = new Socket();
            SocketAddress m_socketAddress = new InetSocketAddress(puntoCassa.getIpBilancia(), puntoCassa.getPortaBilancia());
            // Short 3-second limits for both connecting and reading.
            m_socket.connect(m_socketAddress, 3000);

            m_socket.setSoTimeout(3000);
            m_out = new DataOutputStream(m_socket.getOutputStream());
            m_responseIn = new InputStreamReader(m_socket.getInputStream());
            m_stringResponse = new BufferedReader(m_responseIn);

            m_out.write(127);
            m_out.write(117);

            // Layout is it padded to 3 digits, then each total without decimal separator padded to
            // 5 digits; for example, it "7", totals formatted as "2,50" and "12,30" give
            // "0070025001230". Values longer than their width are not truncated and shift later
            // fields.
            String row = StringUtils.leftPad(it, 3, "0")
                    + StringUtils.leftPad(Utils.decimalFormat(totaleRiga).replace(",", "").replace(".", ""), 5, "0")
                    + StringUtils.leftPad(Utils.decimalFormat(totaleAttuale).replace(",", "").replace(".", ""), 5, "0")
                    + "\r\n";

            m_out.writeBytes(row);
            m_out.flush();
            // The reply is consumed before the next command so the optional description command
            // starts after the scale has answered the row.
            m_stringResponse.readLine();

            // Same display flag as in checkout02 decides whether the description is sent.
            if(puntoCassa.getDisplayBilancia()) {
                m_out.write(127);
                m_out.write(105);
                // The description is cut with Utils.substring to 16 characters before the CRLF is
                // added.
                String desc = Utils.substring(descrizione, 16) + "\r\n";
                m_out.writeBytes(desc);
                m_out.flush();
                m_stringResponse.readLine();
            }

            // Reaching here means every write and read finished without an exception; reply
            // contents never change the status.
            result = new WaageResponse("COMPLETED");
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("WAAGE EXCEPTION " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            result = new WaageResponse("EXCEPTION");
        } finally {
            try {
                if(m_stringResponse != null) {
                    m_stringResponse.close();
                }

                if(m_responseIn != null) {
                    m_responseIn.close();
                }

                if(m_out != null) {
                    m_out.close();
                }

                if(m_socket != null) {
                    m_socket.close();
                }
            } catch (Exception ignored) {}
        }

        return result;
    }

    /**
     * Sends a fixed-layout total row to the scale display and logs the scale's reply; the result
     * is COMPLETED whenever no exception occurs, whatever the reply says.
     */
    public WaageResponse writeSubtotalOnDisplay(final PuntoCassa puntoCassa, final double totale) {
        WaageResponse result;
        Socket m_socket = null;
        DataOutputStream m_out = null;
        InputStreamReader m_responseIn = null;
        BufferedReader m_stringResponse = null;
        try {
            m_socket = new Socket();
            SocketAddress m_socketAddress = new InetSocketAddress(puntoCassa.getIpBilancia(), puntoCassa.getPortaBilancia());
            // Same 3-second connect and read limits as writeOnDisplay.
            m_socket.connect(m_socketAddress, 3000);

            m_socket.setSoTimeout(3000);
            m_out = new DataOutputStream(m_socket.getOutputStream());
            m_responseIn = new InputStreamReader(m_socket.getInputStream());
            m_stringResponse = new BufferedReader(m_responseIn);

            m_out.write(127);
            m_out.write(101);

            // The row is three fields of six spaces and "0", the total without separator
            // left-padded with spaces (not zeros) to 7 characters, a literal "2", and "TOTALE"
            // right-aligned in 16 characters; for example, a total formatted as "15,40" becomes "
            // 1540".
            String row = "      " + "0" + "      " + "0" + "      " + "0"
                    + StringUtils.leftPad(Utils.decimalFormat(totale).replace(".", "").replace(",", ""), 7, " ")
                    + "2"
                    + StringUtils.leftPad("TOTALE", 16, " ")
                    + "\r\n";

            m_out.writeBytes(row);
            m_out.flush();
            // The reply may be null if the scale closes the stream; it is only logged, so a null
            // shows up as "null" in the log.
            String stringResponse = m_stringResponse.readLine();
            MainLogger.getInstance(mContext).writeLog("WAAGE WRITE SUBTOTAL -> " + stringResponse);

            // The status is COMPLETED even if the logged reply is an error code.
            result = new WaageResponse("COMPLETED");
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("WAAGE WRITE SUBTOTAL EXCEPTION " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            result = new WaageResponse("EXCEPTION");
        } finally {
            try {
                if(m_stringResponse != null) {
                    m_stringResponse.close();
                }

                if(m_responseIn != null) {
                    m_responseIn.close();
                }

                if(m_out != null) {
                    m_out.close();
                }

                if(m_socket != null) {
                    m_socket.close();
                }
            } catch (Exception ignored) {}
        }

        return result;
    }
}

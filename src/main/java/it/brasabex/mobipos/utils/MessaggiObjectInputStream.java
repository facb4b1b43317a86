/*
 * Object stream for the messages that tills exchange over sockets. Before any class in the stream
 * is loaded, resolveClass checks its name against a fixed set and fails the read for any class
 * outside it. Every message class, model class and library type those messages contain has to be
 * in the set.
 */
package it.brasabex.mobipos.utils;

import it.brasabex.messages.conti.SharedBillRequest;
import it.brasabex.messages.conti.SharedBillResponse;
import it.brasabex.messages.conti.StatusSharedBillRequest;
import it.brasabex.messages.conti.StatusSharedBillResponse;
import it.brasabex.messages.operatori.GestioneOperatoriRequest;
import it.brasabex.messages.operatori.GestioneOperatoriResponse;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.serializable.ItemScoresFidelity;
import it.brasabex.serializable.ItemStatusContoSrz;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Legge i messaggi che le casse si scambiano via socket (conti condivisi, stato dei conti, conti
 * degli operatori): accetta solo le classi che quei messaggi contengono e rifiuta ogni altra.
 */
public class MessaggiObjectInputStream extends ObjectInputStream {

    /**
     * Names are matched exactly, so a subclass or a new field type must be added here by name.
     * Number and Enum are listed because the stream also resolves the superclass descriptors of
     * Integer, Long and enum types.
     */
    private static final Set<String> CLASSI_MESSAGGI = new HashSet<>(Arrays.asList(
            SharedBillRequest.class.getName(), SharedBillResponse.class.getName(),
            StatusSharedBillRequest.class.getName(), StatusSharedBillResponse.class.getName(),
            GestioneOperatoriRequest.class.getName(), GestioneOperatoriResponse.class.getName(),
            TreeNode.class.getName(), MovimentoRisto.class.getName(), RigaVenditaAbstract.class.getName(),
            Coupon.class.getName(), CloudOrdini.class.getName(), TipoOrdineCloud.class.getName(),
            ContiPuntoVendita.class.getName(), ItemScoresFidelity.class.getName(), ItemStatusContoSrz.class.getName(),
            ArrayList.class.getName(), HashMap.class.getName(), Integer.class.getName(), Long.class.getName(),
            Number.class.getName(), Enum.class.getName()));

    public MessaggiObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // The check runs before super.resolveClass, so a class that is not on the list is never
        // loaded, and readObject fails with InvalidClassException.
        if (!CLASSI_MESSAGGI.contains(desc.getName()))
            throw new InvalidClassException(desc.getName(), "classe non ammessa in un messaggio tra casse");
        return super.resolveClass(desc);
    }
}

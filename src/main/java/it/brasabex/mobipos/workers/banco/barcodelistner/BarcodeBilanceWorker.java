package it.brasabex.mobipos.workers.banco.barcodelistner;

import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.products.Barcode;

/**
 * A scale code read at a table: the label is read as BarcodeCodiciBilanciaWorker reads it, and
 * the outcome goes to the caller (0 when the row was written, -1 otherwise), which reloads the
 * table's rows itself.
 */
public class BarcodeBilanceWorker extends BarcodeCodiciBilanciaWorker {

    private final IOperation iOperation;

    public BarcodeBilanceWorker(IBanco banco, Barcode barcode, IOperation iOperation) {
        super(banco, barcode);
        this.iOperation = iOperation;
    }

    @Override
    protected void notFound() {
        iOperation.completeOperation(-1, "");
    }

    @Override
    protected void saved(RigaVenditaAbstract rva) {
        iOperation.completeOperation(0, "");
    }

    @Override
    protected void failed() {
        iOperation.completeOperation(-1, "");
    }
}

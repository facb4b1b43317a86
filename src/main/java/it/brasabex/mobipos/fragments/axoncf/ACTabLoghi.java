/*
 * Previews the logo file stored in the app's private files directory and, on request, reads its
 * bytes and writes them to the printer as a single LOGO command through confAxon. reLaunch
 * refreshes the preview both when the view is created and when the host calls it. Nothing is
 * edited on this tab, so isModified returns false unconditionally and clearView has nothing to
 * reset.
 */
package it.brasabex.mobipos.fragments.axoncf;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.evalue.AxonOpType;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IFragmentModified;
import it.brasabex.mobipos.interfaces.axon.IConfAxon;
import it.brasabex.mobipos.models.model.ModelPrinter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Tab del logo di intestazione: mostra l'immagine logo.png della cartella dei file dell'app e la
 * invia alla stampante in base64, nel riquadro immagini 2, posizione 1 ("7/2/1/...").
 */
public class ACTabLoghi extends Fragment implements IFragmentModified {
    public static final String LOGO_FILE = "logo.png";

    private final IConfAxon confAxon;
    private ImageView imgLogo;

    public ACTabLoghi(IConfAxon confAxon, ModelPrinter modelPrinter) {
        this.confAxon = confAxon;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ac_tab_loghi, container, false);
        imgLogo = view.findViewById(R.id.imgLogo);
        view.findViewById(R.id.btInviaLogo).setOnClickListener(v -> launchSave());
        reLaunch();
        return view;
    }

    private File logoFile() {
        // requireContext throws IllegalStateException when the fragment is not attached, so this
        // is used only from view callbacks.
        return new File(requireContext().getFilesDir(), LOGO_FILE);
    }

    private void launchSave() {
        ArrayList<String> comandi = new ArrayList<>();
        try {
            // The whole file is loaded into memory. Any failure, such as a missing file, shows the
            // not-found message and returns before anything is sent.
            byte[] logo = Files.readAllBytes(logoFile().toPath());
            // NO_WRAP keeps the base64 text free of line breaks, so the command stays a single
            // line.
            comandi.add("7/2/1/" + Base64.encodeToString(logo, Base64.NO_WRAP) + "/");
        } catch (Exception e) {
            MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.logoNonTrovato);
            return;
        }
        // Code 0 shows the success text; any other code shows the message returned with it.
        confAxon.launchWriteAxon(AxonOpType.LOGO, (code, message) ->
                MessageController.generateMessage(getContext(), code == 0 ? DialogType.SUCCESS : DialogType.ERROR,
                        code == 0 ? getString(R.string.updateRowSuccess) : message), comandi);
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void setClosed() {
        // Nothing to do
    }

    @Override
    public void clearView() {
        // Nothing to discard: the logo is sent as it is on file
    }

    @Override
    public void reLaunch() {
        // Nothing happens before the view exists. If the file is missing the image is cleared, and
        // a file that cannot be decoded also gives a null bitmap and an empty image.
        if (imgLogo != null)
            imgLogo.setImageBitmap(logoFile().exists() ? BitmapFactory.decodeFile(logoFile().getPath()) : null);
    }
}

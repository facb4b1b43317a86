/*
 * Drives a customer-facing second screen for the till, with the layout chosen from the till's
 * display mode and scale setting. Mode 0 shows a list of table movements beside the totals, mode 2
 * puts a line-detail panel in one quadrant, and mode 1 binds no data views. The write methods put
 * totals, change and the current line on screen and stamp the time of the last write. An autohide
 * thread compares that time against the configured delay and hides the data panel. A slider thread
 * cycles the advertising slides, and any QR bitmap held by DisplayController, as the screen
 * background until isAlive is cleared.
 */
package it.brasabex.mobipos.display;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.PresentationDisplayAdapter;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.models.AdvertisingSlide;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PresentationDisplayRow;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.TaraObj;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

public class PresentationDisplay extends Presentation {

    /**
     * Cast to Activity by the slider thread to reach the UI thread, so the outer context must be
     * an Activity.
     */
    private final Context mContext;

    /**
     * Till settings read once in the constructor; display mode, quadrant, scale code and autohide
     * delay all come from here.
     */
    private final PuntoCassa pc;
    private TextView txtDescrizione;
    private TextView txtPeso;
    private TextView txtPrezzoAlKg;
    private TextView txtTotale;
    private TextView txtTara;
    private TextView lblSconto;
    private TextView t1;
    private TextView t2;
    private TextView t3;
    private TextView t4;
    private TextView t5;
    private TextView t6;
    private TextView t7;
    private TextView t8;
    private TextView t9;
    private TextView t10;
    private TextView txtTotaleVendita;
    private TextView txtTotaleResto;

    private LinearLayout llQtyPrice;
    private LinearLayout llSconto;
    private TextView txtQty;
    private TextView txtSconto;
    private TextView txtPrezzoScontato;
    private TextView txtTotaleScontato;
    private RecyclerView listView;
    private LinearLayout llLayoutDisplayContainer;
    private LinearLayout llResto;
    private ImageView imgComunication;
    private FrameLayout backgroundDisplay;
    /**
     * Slides read from the database, replaced on the first write and on any write more than ten
     * minutes after the previous one.
     */
    private ArrayList<AdvertisingSlide> slider;
    /**
     * Interrupted by overrideImage to cut short the current slide wait.
     */
    private Thread tSliderThread;
    // Holds the pending slide target, since the image loader keeps only a weak reference to it.
    private Target slideTarget;
    /**
     * Loop condition for both background threads; cleared by dismiss and onStop, so each thread
     * stops at its next check.
     */
    private boolean isAlive;
    private final DBHandler dbHandler;
    /**
     * Elapsed-realtime milliseconds of the last write; stays 0 until the first write, and the
     * autohide thread ignores 0.
     */
    private long WriteDisplayTime;

    /**
     * Raised while the slide list is being reloaded, so the slider thread takes its idle branch
     * instead of starting on the list.
     */
    private boolean ReadLock;
    private final FileManagerController fileManagerController;

    /**
     * Builds the main-looper handler here because the field declared further down is final; the
     * till settings, database and file helpers are fetched once and kept.
     */
    public PresentationDisplay(Context outerContext, Display display) {
        super(outerContext, display);
        mContext = outerContext;
        pc = MobiPOSApplication.getPc(outerContext);
        handler = new Handler(getContext().getMainLooper());
        dbHandler = DBHandler.getInstance(mContext);
        fileManagerController = FileManagerController.getInstance(mContext);
    }

    /**
     * Picks and binds the layout for the display mode, starts the slider in every mode, and starts
     * the autohide thread only when it has a panel to hide.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAlive = true;

        // Loaded before ShowSlider so the thread's first pass already has the list.
        slider = dbHandler.getSlider();

        if (pc.getPresentationDisplayMode() != 0) {
            setContentView(R.layout.presentation_display_compact);
        } else {
            setContentView(R.layout.presentation_display_full);
        }

        backgroundDisplay = (FrameLayout) findViewById(R.id.backgroundDisplay);

        imgComunication = (ImageView) findViewById(R.id.imgComunication);
        imgComunication.setVisibility(View.GONE);

        // Runs before the data views are bound; the thread only needs backgroundDisplay, which is
        // already set.
        ShowSlider();
        if (pc.getPresentationDisplayMode() != 1) {
            if (slider == null || slider.isEmpty()) {
                // Black fallback when there are no slides, since otherwise nothing would paint the
                // background.
                backgroundDisplay.setBackgroundColor(Color.BLACK);
            }

            LinearLayout container;
            if (pc.getPresentationDisplayMode() == 2) {
                LinearLayout quadrantOne = (LinearLayout) findViewById(R.id.quadrantOne);
                LinearLayout quadrantTwo = (LinearLayout) findViewById(R.id.quadrantTwo);
                LinearLayout quadrantThree = (LinearLayout) findViewById(R.id.quadrantThree);
                LinearLayout quadrantFour = (LinearLayout) findViewById(R.id.quadrantFour);
                LinearLayout content;

                // All four are hidden first so only the chosen quadrant is seen; for example
                // quadrant 3 becomes visible, bottom-aligned, with the content added.
                quadrantOne.setVisibility(View.INVISIBLE);
                quadrantTwo.setVisibility(View.INVISIBLE);
                quadrantThree.setVisibility(View.INVISIBLE);
                quadrantFour.setVisibility(View.INVISIBLE);

                // Scale code 2 uses the balance layout with tare, weight and price per kilo; any
                // other value uses quantity and discount fields.
                if (pc.getCodiciBilancia() == 2) {
                    content = (LinearLayout) getLayoutInflater().inflate(R.layout.presentation_display_balance_content, null);
                } else {
                    content = (LinearLayout) getLayoutInflater().inflate(R.layout.presentation_display_compact_content, null);
                }

                // Quadrants 3 and 4 get bottom gravity so the content sits at the lower edge.
                // Values other than 1 to 4 show the content in quadrant 1.
                switch (pc.getPresentationDisplayQuadrant()) {
                    case 1:
                        container = quadrantOne;
                        quadrantOne.setVisibility(View.VISIBLE);
                        quadrantOne.addView(content);
                        break;
                    case 2:
                        container = quadrantTwo;
                        quadrantTwo.setVisibility(View.VISIBLE);
                        quadrantTwo.addView(content);
                        break;
                    case 3:
                        container = quadrantThree;
                        quadrantThree.setVisibility(View.VISIBLE);
                        quadrantThree.setGravity(Gravity.BOTTOM);
                        quadrantThree.addView(content);
                        break;
                    case 4:
                        container = quadrantFour;
                        quadrantFour.setVisibility(View.VISIBLE);
                        quadrantFour.setGravity(Gravity.BOTTOM);
                        quadrantFour.addView(content);
                        break;
                    default:
                        container = quadrantOne;
                        quadrantOne.setVisibility(View.VISIBLE);
                        quadrantOne.addView(content);
                        break;
                }

                // The panel stays hidden until the first write, when updateTimeWrite shows it.
                llLayoutDisplayContainer = container;
                llLayoutDisplayContainer.setVisibility(View.INVISIBLE);
                llResto = (LinearLayout) findViewById(R.id.llResto);
                t1 = (TextView) findViewById(R.id.t1);
                t2 = (TextView) findViewById(R.id.t2);
                t3 = (TextView) findViewById(R.id.t3);
                t4 = (TextView) findViewById(R.id.t4);
                t5 = (TextView) findViewById(R.id.t5);
                t6 = (TextView) findViewById(R.id.t6);
                t7 = (TextView) findViewById(R.id.t7);
                t8 = (TextView) findViewById(R.id.t8);
                t9 = (TextView) findViewById(R.id.t9);

                if (pc.getCodiciBilancia() == 2) {
                    t3.setText(DigitUtils.currencySymbol() + "/kg");
                    t5.setText(DigitUtils.currencySymbol());
                }

                t9.setText(DigitUtils.currencySymbol());
                t6.setText(DigitUtils.currencySymbol());
                t7.setText(DigitUtils.currencySymbol());
                t4.setText(DigitUtils.currencySymbol());
                t2.setText(DigitUtils.currencySymbol());

                txtTotaleResto = (TextView) findViewById(R.id.totaleResto);
                txtTotaleVendita = (TextView) findViewById(R.id.totaleVendita);

                // Both totals start at a formatted zero so the panel never shows empty fields.
                txtTotaleVendita.setText(Utils.decimalFormat(0.00));
                txtTotaleResto.setText(Utils.decimalFormat(0.00));

                txtDescrizione = (TextView) findViewById(R.id.descrizione);
                txtDescrizione.setText("");
                txtTotale = (TextView) findViewById(R.id.totale);

                // Only the fields of the inflated layout are bound, so in mode 2 either the scale
                // fields or the quantity and discount fields stay null.
                if (pc.getCodiciBilancia() == 2) {
                    txtTara = (TextView) findViewById(R.id.tara);
                    txtPeso = (TextView) findViewById(R.id.peso);
                    txtPrezzoAlKg = (TextView) findViewById(R.id.prezzoAlKg);
                } else {
                    t10 = (TextView) findViewById(R.id.t10);
                    t10.setText(DigitUtils.currencySymbol());

                    llQtyPrice = (LinearLayout) findViewById(R.id.llQtyPrice);
                    llSconto = (LinearLayout) findViewById(R.id.llSconto);
                    txtQty = (TextView) findViewById(R.id.qty);
                    txtSconto = (TextView) findViewById(R.id.sconto);
                    txtPrezzoScontato = (TextView) findViewById(R.id.przScontato);
                    txtTotaleScontato = (TextView) findViewById(R.id.totaleScontato);
                }
            } else if (pc.getPresentationDisplayMode() == 0) {
                // Full layout: the list fills the screen and the right bar with the totals acts as
                // the hideable panel.
                listView = (RecyclerView) findViewById(R.id.listview);
                llLayoutDisplayContainer = (LinearLayout) findViewById(R.id.rightBar);
                llLayoutDisplayContainer.setVisibility(View.INVISIBLE);
                llResto = (LinearLayout) findViewById(R.id.llResto);
                t1 = (TextView) findViewById(R.id.t1);
                t2 = (TextView) findViewById(R.id.t2);
                t3 = (TextView) findViewById(R.id.t3);
                t4 = (TextView) findViewById(R.id.t4);
                t2.setText(DigitUtils.currencySymbol());
                t4.setText(DigitUtils.currencySymbol());

                txtTotaleVendita = (TextView) findViewById(R.id.totaleVendita);
                txtTotaleResto = (TextView) findViewById(R.id.totaleResto);

                txtTotaleVendita.setText(Utils.decimalFormat(0.00));
                txtTotaleResto.setText(Utils.decimalFormat(0.00));

                listView.setLayoutManager(new LinearLayoutManager(mContext));
            }
        }

        // Polls every 500 ms; with an autohide of 10 s and a last write at 50000 ms, the first
        // poll after 60000 ms posts the hide, and later polls post it again until the next write.
        Thread autohideThread = new Thread(() -> {
            while (isAlive) {
                try {
                    if (SystemClock.elapsedRealtime() - WriteDisplayTime > pc.getPresentationDisplayAutohide() * 1000L && WriteDisplayTime > 0 && llLayoutDisplayContainer != null) {
                        (new Handler(Looper.getMainLooper())).post(() -> llLayoutDisplayContainer.setVisibility(View.INVISIBLE));
                    }
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Not started in mode 1, which has no panel, or when the autohide is 0, which disables
        // hiding.
        if (pc.getPresentationDisplayMode() != 1 && pc.getPresentationDisplayAutohide() != 0) {
            autohideThread.start();
        }
    }

    /**
     * Null unless the display is in mode 0.
     */
    public RecyclerView getListView() {
        return listView;
    }

    /**
     * Shows the sale total and, only when it is non-zero, the change row; negative values count as
     * non-zero.
     */
    public void WriteTotaleVendita(double totaleVendita, double totaleResto) {
        if (llLayoutDisplayContainer != null && llLayoutDisplayContainer.getVisibility() == View.INVISIBLE) {
            llLayoutDisplayContainer.setVisibility(View.VISIBLE);
        }

        // 600000 ms is ten minutes; before the first write the stamp is 0, so the elapsed time
        // since boot nearly always exceeds it and the first write also reloads the slides.
        if (SystemClock.elapsedRealtime() - WriteDisplayTime > 600000L) {
            ReadLock = true;
            slider = dbHandler.getSlider();
            ReadLock = false;
        }
        // Must follow the reload check, since it resets the stamp the check compares against.
        updateTimeWrite();
        if (pc.getPresentationDisplayMode() != 1) {
            txtTotaleVendita.setText(Utils.decimalFormat(totaleVendita));

            if (totaleResto != 0) {
                llResto.setVisibility(View.VISIBLE);
                txtTotaleResto.setText(Utils.decimalFormat(totaleResto));
            } else {
                llResto.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only acts in mode 0; fetches the movements of the table's current account that are not yet
     * billed, with a new adapter each call.
     */
    public void WriteListViewPresentationDisplay(Tavolo tavolo, Sala sala) {
        if (listView != null) {
            TreeNode<MovimentoRisto> lista = dbHandler.getMovimentBy(tavolo.getId(), sala.getId(), tavolo.getnConto(), FilterMovTavolo.NONINCONTO);

            listView.setAdapter(new PresentationDisplayAdapter(mContext, lista.toValueList()));
            // getSize minus one is the last index, so the newest movement is kept in view.
            listView.scrollToPosition(lista.getSize() - 1);
        }
    }

    /**
     * A row fills the detail panel and a null row clears it; the row branch uses the views bound
     * in mode 2, the clear branch checks each view for null.
     */
    public void WriteLinePresentationDisplay(PresentationDisplayRow row, TaraObj tara, double Peso, double prezzoAlKg) {
        if (llLayoutDisplayContainer != null && llLayoutDisplayContainer.getVisibility() == View.INVISIBLE) {
            llLayoutDisplayContainer.setVisibility(View.VISIBLE);
        }
        if (SystemClock.elapsedRealtime() - WriteDisplayTime > 600000L) {
            ReadLock = true;
            slider = dbHandler.getSlider();
            ReadLock = false;
        }
        updateTimeWrite();
        if (row != null) {
            // Description is shortened with a limit of 20 so it fits the panel.
            txtDescrizione.setText(Utils.substring(row.getDescrizione(), 20));
            if (pc.getCodiciBilancia() != 2) {
                txtQty.setText(row.getQtyToPrint());
                txtPrezzoScontato.setText(Utils.decimalFormat(row.getPrezzoScontato()));
                txtTotale.setText(Utils.decimalFormat(row.getTotale()));
                // Clears any strike-through left by an earlier discounted row.
                txtTotale.setPaintFlags(txtTotale.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                // Without a tare the text falls back to the literal three-decimal zero.
                txtTara.setText(((tara != null ? Utils.threeDecimalFormat(tara.getTara()) : "0,000")));
                txtPeso.setText(Utils.threeDecimalFormat(Peso));
                txtPrezzoAlKg.setText(Utils.decimalFormat(prezzoAlKg));
                txtTotale.setText(Utils.decimalFormat(row.getTotale()));
                txtTotale.setPaintFlags(txtTotale.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            if (pc.getCodiciBilancia() != 2) {
                // Discount case: the plain total price times quantity, rounded half-up to 2
                // decimals, is struck through and the discounted total is shown beside it; for
                // example 2.50 times 3 shows 7.50 struck.
                if (row.getPrezzoScontato() != row.getPrezzo() || row.getSconto() != 0) {
                    txtPrezzoScontato.setText(Utils.decimalFormat(row.getPrezzoScontato()));
                    llSconto.setVisibility(View.VISIBLE);
                    txtSconto.setText(Utils.decimalFormat(row.getSconto()));
                    txtTotale.setText(Utils.decimalFormat(Precision.round(row.getPrezzo() * row.getQty(), 2, BigDecimal.ROUND_HALF_UP)));
                    txtTotale.setPaintFlags(txtTotale.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    txtTotaleScontato.setText(Utils.decimalFormat(row.getTotaleScontato()));
                } else {
                    llSconto.setVisibility(View.GONE);
                }
                // The quantity-price line is hidden for a single unit or an SC or SCF type, but
                // only when price and discounted price match; for example quantity 2 at an
                // unchanged 1.00 keeps it visible.
                if ((row.getQty() == 1 || row.getTipo().equals("SC") || row.getTipo().equalsIgnoreCase("SCF")) && row.getPrezzo() == row.getPrezzoScontato()) {
                    llQtyPrice.setVisibility(View.GONE);
                } else {
                    llQtyPrice.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Each view is checked because which ones were bound depends on mode and scale code.
            if (txtQty != null) {
                txtQty.setText("");
            }
            if (llQtyPrice != null) {
                llQtyPrice.setVisibility(View.GONE);
            }
            if (txtDescrizione != null) {
                txtDescrizione.setText("");
            }
            if (txtTotaleScontato != null) {
                txtTotaleScontato.setText("");
            }
            if (txtSconto != null) {
                txtSconto.setText("");
            }
            if (txtPrezzoScontato != null) {
                txtPrezzoScontato.setText("");
            }
            if (txtTotale != null) {
                txtTotale.setText(Utils.decimalFormat(0.00));
            }
            if (llSconto != null) {
                llSconto.setVisibility(View.GONE);
            }

            // Scale layouts still show the tare, weight and price per kilo passed in, even with no
            // row.
            if (pc.getCodiciBilancia() == 2) {
                String taraDsc = ((tara != null ? Utils.threeDecimalFormat(tara.getTara()) : "0,000"));

                if (txtTara != null) {
                    txtTara.setText(taraDsc);
                }

                if (txtPeso != null) {
                    txtPeso.setText(Utils.threeDecimalFormat(Peso));
                }

                if (txtPrezzoAlKg != null) {
                    txtPrezzoAlKg.setText(Utils.decimalFormat(prezzoAlKg));
                }

                if (txtTotale != null) {
                    // no row to show: the total is zero
                    txtTotale.setText(Utils.decimalFormat(0.00));
                    txtTotale.setPaintFlags(txtTotale.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
        }
    }

    /**
     * Besides stamping the time, reveals the panel, so callers can keep the display visible
     * without writing values.
     */
    public void updateTimeWrite() {
        WriteDisplayTime = SystemClock.elapsedRealtime();
        if (llLayoutDisplayContainer != null && llLayoutDisplayContainer.getVisibility() == View.INVISIBLE) {
            llLayoutDisplayContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each slide is posted to the UI thread for loading, then the worker sleeps for the slide's
     * duration in seconds and checks for a QR bitmap.
     */
    private void ShowSlider() {
        tSliderThread = new Thread(() -> {
            while (isAlive) {
                try {
                    // With no slides, or during a reload, the idle branch checks for a QR bitmap
                    // and waits 20 s.
                    if (slider != null && !ReadLock && !slider.isEmpty()) {
                        // The loop keeps the list it started with, so a reload assigning a new
                        // list takes effect on the next pass.
                        for (final AdvertisingSlide slide : slider) {
                            try {
                                ((Activity) mContext).runOnUiThread(() -> {
                                    // The directory path is joined to the slide id with no
                                    // separator between them, so the directory value must end with
                                    // one.
                                    File image = new File(fileManagerController.getAdvsDir() + slide.getAdvsId() + File.separator + slide.getFilename());

                                    if (image.exists()) {
                                        // Each load replaces the held target, so only the newest
                                        // pending slide is kept.
                                        Picasso.get()
                                                .load(image)
                                                .into(slideTarget = new Target() {
                                                    @Override
                                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                        // Transition 1 fades out before the swap and in
                                                        // after it, transition 2 the reverse, and any other
                                                        // value swaps with no animation.
                                                        switch (slide.getTransition()) {
                                                            case 1:
                                                                Animation animationOut = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
                                                                backgroundDisplay.startAnimation(animationOut);
                                                                break;

                                                            case 2:
                                                                Animation animationIn = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
                                                                backgroundDisplay.startAnimation(animationIn);
                                                                break;

                                                            default:
                                                                break;
                                                        }

                                                        backgroundDisplay.setBackground(new BitmapDrawable(bitmap));

                                                        switch (slide.getTransition()) {
                                                            case 1:
                                                                Animation animationIn = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
                                                                backgroundDisplay.startAnimation(animationIn);
                                                                break;

                                                            case 2:
                                                                Animation animationOut = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
                                                                backgroundDisplay.startAnimation(animationOut);
                                                                break;

                                                            default:
                                                                break;
                                                        }
                                                    }

                                                    @Override
                                                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                                    }

                                                    @Override
                                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                    }
                                                });
                                    }
                                });
                                // Sleeps on the worker thread; an interrupt here is caught by the
                                // per-slide catch, so the loop moves on to the next slide.
                                Thread.sleep(slide.getDuration() * 1000L);
                                checkHaveImage();
                            } catch (Exception ex) {
                            }
                        }
                    } else {
                        checkHaveImage();
                        Thread.sleep(20000);
                    }
                } catch (Exception ex1) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        });
        tSliderThread.start();
    }

    /**
     * Interrupting the slider thread ends the current slide wait early, or the idle wait, as
     * traced above.
     */
    public void overrideImage() {
        try {
            if (tSliderThread != null) {
                tSliderThread.interrupt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // Exceptions from the base dismiss are printed, so isAlive is still cleared and both
        // threads stop.
        try {
            super.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        isAlive = false;
    }

    @Override
    protected void onStop() {
        // Same as dismiss: the stop flag is cleared even if the base call throws.
        try {
            super.onStop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        isAlive = false;
    }

    /**
     * Main-looper handler created in the constructor and used to post QR view changes from the
     * slider thread.
     */
    private final Handler handler;

    /**
     * Runs on the slider thread and blocks it for 120 s while the QR bitmap is shown, so no slide
     * changes meanwhile; then it resets the bitmap and hides the view.
     */
    private void checkHaveImage() {
        if (DisplayController.getInstance().getBitmapQrCode() != null) {
            handler.post(() -> {
                imgComunication.setBackground(new BitmapDrawable(DisplayController.getInstance().getBitmapQrCode()));
                imgComunication.setVisibility(View.VISIBLE);
            });
            try {
                // An interrupt here is caught and printed, so the QR is reset and hidden at once
                // rather than after two minutes.
                Thread.sleep(120000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            DisplayController.getInstance().resetBitmapQrCode();
            handler.post(() -> imgComunication.setVisibility(View.GONE));
        }
    }

    /**
     * Any exception from the base show is printed instead of thrown, so callers continue without a
     * shown display.
     */
    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Generic dialog that shows a title, an optional message and a caller-supplied RecyclerView
 * adapter in a vertical list with dividers, plus a close button. The list is wired up in loadPage,
 * which is posted about 100 ms after onCreate instead of running inside it. Subclasses can
 * override loadPage and reach the adapter and list through protected fields.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;

import org.apache.commons.lang3.StringUtils;

public class ListBasicDialog extends BasicDialog {

    /**
     * ATTRIBUTES
     */
    private ImageButton btClose;
    protected final RecyclerView.Adapter adapter;
    protected RecyclerView list;
    private TextView txtTitle, txtMessagge;

    /**
     * ATTRIBUTES FOR INITIALIZED DATA
     */
    private final String title, message;

    public ListBasicDialog(Context context, String title, RecyclerView.Adapter adapter) {
        // Passes an empty message, which onCreate treats as no message, so the message view stays
        // hidden.
        this(context, title, adapter, "");
    }

    public ListBasicDialog(Context context, String title, RecyclerView.Adapter adapter, String message) {
        super(context);
        this.adapter = adapter;
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_basic_list);
        txtTitle.setText(title);
        // Hidden first so the message shows only when it is non-empty; StringUtils.isEmpty also
        // counts null as empty.
        txtMessagge.setVisibility(View.GONE);
        if (!StringUtils.isEmpty(message)) {
            txtMessagge.setText(message);
            txtMessagge.setVisibility(View.VISIBLE);
        }
        View.OnClickListener listener = v -> dismiss();
        btClose.setOnClickListener(listener);
        // The no-argument Handler binds to the looper of the thread running onCreate, so loadPage
        // runs on that thread after a 100 ms delay.
        new Handler().postDelayed(this::loadPage, 100);
    }

    @Override
    public void bindView() {
        this.btClose = (ImageButton) findViewById(R.id.btClose);
        this.list = (RecyclerView) findViewById(R.id.listView);
        this.txtTitle = (TextView) findViewById(R.id.txtTitle);
        this.txtMessagge = (TextView) findViewById(R.id.txtMessage);
    }

    /**
     * Each call adds one more divider decoration to the list.
     */
    protected void loadPage() {
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL);
        list.setLayoutManager(new LinearLayoutManager(getMContext(), RecyclerView.VERTICAL, false));
        list.addItemDecoration(dividerItemDecoration);

        list.setAdapter(adapter);
        list.requestFocus();
    }
}

package it.brasabex.mobipos.models.configurazione.printers;

import org.json.JSONObject;

import java.util.EnumMap;

import it.brasabex.library.printerlibrary.WritePrinterParams;

/**
 * Lo stile di stampa di ciascun testo della comanda (grassetto, doppia altezza, doppia larghezza,
 * sottolineato, allineamento), letto dalla configurazione della stampante comande. Un testo non
 * configurato si stampa normale; uno con "visible":0 non si stampa (il suo stile e' null).
 */
public class LayoutTestoStp {

    public enum TestoValue {
        INTESTAZIONE, SALAETAV, OPERATORI, COPERTO, PIETANZE, VARECOM, TURNO, DATAEPEZZI, ASPORTO
    }

    private final EnumMap<TestoValue, WritePrinterParams> params = new EnumMap<>(TestoValue.class);

    /**
     * @param layout la configurazione, per esempio {"PIETANZE":{"bold":1,"doubleHeight":1,"align":"CENTER"}}; null o vuota per nessuno stile
     */
    public LayoutTestoStp(String layout) {
        if (layout == null || layout.trim().isEmpty())
            return;
        try {
            JSONObject json = new JSONObject(layout);
            for (TestoValue value : TestoValue.values()) {
                JSONObject t = json.optJSONObject(value.name());
                if (t != null)
                    params.put(value, t.optInt("visible", 1) == 0 ? null : new WritePrinterParams(t.optInt("bold") == 1, t.optInt("doubleHeight") == 1, t.optInt("doubleWidth") == 1,
                            t.optInt("underline") == 1, false, WritePrinterParams.Alignment.valueOf(t.optString("align", "START"))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WritePrinterParams getWriteParam(TestoValue value) {
        return params.containsKey(value) ? params.get(value) : new WritePrinterParams();
    }
}

/*
 * Writes cash movement reports as Excel workbooks into the document directory given by
 * FileManagerController, creating that directory and the root when missing. Both export methods
 * replace any file of the same name, put a bold title in the first row merged across columns B to
 * E, headers on row 4 and data from row 5, then write and close the workbook and return its
 * absolute path. esportaMovimentiCassa takes a list of MovimentiCassa, while esportaMovCassetto
 * reads semicolon-separated lines from a text file and writes them last line first.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.MovimentiCassa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.UnderlineStyle;
import jxl.write.Colour;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * controlla  la scrittura su file dei file excel
 */

public class ExcelController {

    private final Context mContext;
    private final DBHandler dbHandler;
    private final FileManagerController fileManagerController;

    /**
     * mkdir creates a single level and its result is not checked, so each directory is only made
     * when its parent already exists.
     */
    public ExcelController(Context mContext){

        this.mContext = mContext;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.fileManagerController = FileManagerController.getInstance(mContext);

        File root_dir = new File(fileManagerController.getRootDir());
        if(!root_dir.exists())
            root_dir.mkdir();

        File document_dir = new File(fileManagerController.getDocumentDir());
        if(!document_dir.exists())
            document_dir.mkdir();
    }

    /**
     * esporta movimenti cassa in excel
     * @param filename        nome file Excel
     * @param periodo         periodo dei movimenti di cassa
     * @param data_inizio     data di inizio
     * @param data_fine       data di fine
     * @param movimenti_cassa movimenti di cassa di cui esportare il file excel
     * @return percorso assoluto del file creato
     */
    public String esportaMovimentiCassa(String filename, String periodo, String data_inizio, String data_fine, ArrayList<MovimentiCassa> movimenti_cassa) throws Exception {

        // The file name is appended to the directory string as is, so that string must end with a
        // separator; an existing file of the same name is deleted so the export starts from a new
        // workbook.
        File file = new File(fileManagerController.getDocumentDir() + filename);

        if(file.exists())
            file.delete();

        WritableWorkbook workbook = Workbook.createWorkbook(file);
        WritableSheet sheet = workbook.createSheet("Movimenti cassa", 0);

        WritableFont font = new WritableFont(WritableFont.createFont("Arial"), 10, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
        WritableFont wf = new WritableFont(WritableFont.createFont("Arial"), 10, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);

        // Two-decimal format with thousands grouping for the amount column, so 1234.5 shows as
        // 1,234.50.
        NumberFormat nf = new NumberFormat("#,##0.00");

        WritableCellFormat wcf_baseCellFormat = new WritableCellFormat(wf);
        WritableCellFormat wcf_left = new WritableCellFormat(wf);
        WritableCellFormat wcf_right = new WritableCellFormat(wf);
        WritableCellFormat wcf_number = new WritableCellFormat(nf);

        WritableCellFormat wcf_title  = new WritableCellFormat(font);
        WritableCellFormat wcf_title_left  = new WritableCellFormat(font);

        wcf_title.setAlignment(Alignment.CENTRE);

        wcf_title_left.setAlignment(Alignment.LEFT);

        wcf_baseCellFormat.setAlignment(Alignment.CENTRE);
        wcf_left.setAlignment(Alignment.LEFT);
        wcf_number.setAlignment(Alignment.RIGHT);
        wcf_right.setAlignment(Alignment.RIGHT);

        // jxl cells are addressed column first, then row, both from zero; the title sits in column
        // B of the first row and is merged across B to E.
        sheet.addCell(new Label(1, 0, "Esportazione movimenti cassa del " + periodo, wcf_title));
        sheet.mergeCells(1, 0, 4, 0);

        // Rows 1 and 2 hold the period labels and the start and end dates under Dal and Al; row 3
        // stays empty and row 4 holds the column headers.
        sheet.addCell(new Label(0, 1, "Periodo ", wcf_title));
        sheet.addCell(new Label(1, 1, "Dal ", wcf_title));
        sheet.addCell(new Label(2, 1, "Al", wcf_title));

        sheet.addCell(new Label(1, 2, data_inizio, wcf_title));

        sheet.addCell(new Label(2, 2, data_fine, wcf_title));

        sheet.addCell(new Label(1,4, "Data", wcf_title));
        sheet.addCell(new Label(2,4, "Operazione", wcf_title));
        sheet.addCell(new Label(3,4, "Totale " + DigitUtils.currencySymbol(), wcf_title));

        // counter starts at 1 so data begins at row index 5, right under the headers; the third
        // movement lands on row 7.
        int counter = 1;

        for (MovimentiCassa mc : movimenti_cassa) {

            sheet.addCell(new Label(1, counter + 4, mc.getData(), wcf_left));
            sheet.addCell(new Label(2, counter + 4, mc.getOperazione(), wcf_left));
            // The amount is written as a numeric cell rather than text, so it takes the number
            // format and stays usable in formulas.
            sheet.addCell(new jxl.write.Number(3, counter + 4, mc.getValore(),wcf_number));

            counter++;
       }

        // Nothing reaches the file until write; close then releases it.
        workbook.write();
        workbook.close();

        return file.getAbsolutePath();
    }

    /**
     * Exports drawer movements from a text file whose lines hold date, cashier and operation
     * separated by semicolons, using the same title and header layout.
     */
    public String esportaMovCassetto(String filename, String periodo, File data_file) throws Exception {

        File file = new File(fileManagerController.getDocumentDir() + filename);

        if(file.exists())
            file.delete();

        WritableWorkbook workbook = Workbook.createWorkbook(file);
        // The finally block closes the workbook even when reading the data file or adding a cell
        // fails; the exception still reaches the caller.
        try {
        WritableSheet sheet = workbook.createSheet("Movimenti Cassetto", 0);

        WritableFont font = new WritableFont(WritableFont.createFont("Arial"), 10, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
        WritableFont wf = new WritableFont(WritableFont.createFont("Arial"), 10, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);

        NumberFormat nf = new NumberFormat("#,##0.00");

        WritableCellFormat wcf_baseCellFormat = new WritableCellFormat(wf);
        WritableCellFormat wcf_left = new WritableCellFormat(wf);
        WritableCellFormat wcf_right = new WritableCellFormat(wf);
        WritableCellFormat wcf_number = new WritableCellFormat(nf);

        WritableCellFormat wcf_title  = new WritableCellFormat(font);
        WritableCellFormat wcf_title_left  = new WritableCellFormat(font);

        wcf_title.setAlignment(Alignment.CENTRE);

        wcf_title_left.setAlignment(Alignment.LEFT);

        wcf_baseCellFormat.setAlignment(Alignment.CENTRE);
        wcf_left.setAlignment(Alignment.LEFT);
        wcf_number.setAlignment(Alignment.RIGHT);
        wcf_right.setAlignment(Alignment.RIGHT);

        sheet.addCell(new Label(1, 0, "Esportazione movimenti cassetto del " + periodo, wcf_title));
        sheet.mergeCells(1, 0, 4, 0);

        sheet.addCell(new Label(1,4, "Data", wcf_title));
        sheet.addCell(new Label(2,4, "Cassiere", wcf_title));
        sheet.addCell(new Label(3,4, "Operazione ", wcf_title));

        // All lines are read into memory first because they are written in reverse order; the
        // reader is closed in its own finally.
        BufferedReader br = new BufferedReader(new FileReader(data_file));
        String line;

        List<String> lines = new ArrayList<>();
        try {
            while ((line = br.readLine()) != null) {
              lines.add(line);
            }
        } finally {
            br.close();
        }

        // le righe vengono scritte dall'ultima alla prima
        int counter = 1;
        // For lines A, B, C the loop writes C on row 5, B on row 6 and A on row 7.
        for(int i = lines.size() - 1; i >= 0; i--){

            // Each line needs at least three fields: split drops trailing empty strings, so x;y;
            // gives two tokens and tokens[2] throws, and an empty line fails on tokens[1]; fields
            // past the third are ignored.
            String[] tokens = lines.get(i).split(";");

            sheet.addCell(new Label(1, counter + 4, tokens[0], wcf_left));
            sheet.addCell(new Label(2, counter + 4, tokens[1], wcf_left));
            sheet.addCell(new Label(3 , counter + 4, tokens[2],wcf_left));

            counter++;
        }

        workbook.write();
        } finally {
        workbook.close();
        }

        return file.getAbsolutePath();
    }
}

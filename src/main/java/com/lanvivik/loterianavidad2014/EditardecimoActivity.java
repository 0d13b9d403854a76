/*
 * Shows a form with number, amount played and description, filled from the ticket in the "DECIMO"
 * extra when one is passed. Saving checks the two required fields and pads the number. It then
 * inserts a new row, or updates the rows of the passed ticket's number in the decimos table, and
 * returns RESULT_OK before closing. Whether the form adds or edits depends only on whether that
 * extra was present.
 */
package com.lanvivik.loterianavidad2014;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import lottery.tickets.LotteryDbHelper;
import lottery.tickets.Ticket;

/**
 * Adds a décimo by hand, or edits the one handed in under the "DECIMO" extra. MisnumerosFragment
 * starts it for result 1 and reloads its list when it finishes.
 */
public class EditardecimoActivity extends AppCompatActivity {
    public EditText numberInput;
    public EditText playedInput;
    public EditText descriptionInput;
    /**
     * Null when adding; otherwise the ticket being edited, whose numero selects the rows to
     * update.
     */
    public Ticket decimo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editardecimo);

        numberInput = (EditText) findViewById(R.id.editar_numero);
        playedInput = (EditText) findViewById(R.id.editar_jugado);
        descriptionInput = (EditText) findViewById(R.id.editar_descripcion);
        Button saveButton = (Button) findViewById(R.id.editar_guardar);

        // With no extra the fields stay empty and saving inserts a new row.
        decimo = (Ticket) getIntent().getSerializableExtra("DECIMO");
        if (decimo != null) {
            numberInput.setText(decimo.getNumero());
            playedInput.setText(decimo.getJugado());
            descriptionInput.setText(decimo.getDescripcion());
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDecimo();
            }
        });
    }

    public void saveDecimo() {
        String numero = numberInput.getText().toString();
        String jugado = playedInput.getText().toString();
        // The list parses both the number and the amount played, so neither may be empty.
        if (numero.isEmpty()) {
            numberInput.setError("Introduce el número");
            return;
        }
        if (jugado.isEmpty()) {
            playedInput.setError("Introduce el importe jugado");
            return;
        }

        ContentValues values = new ContentValues();
        // Stored with five digits, as the scanner stores it: "123" becomes "00123".
        values.put("numero", String.format("%1$5s", numero).replace(' ', '0'));
        values.put("jugado", jugado);
        values.put("descripcion", descriptionInput.getText().toString());

        // getWritableDatabase creates the decimos table on first use, through
        // LotteryDbHelper.onCreate.
        SQLiteDatabase db = new LotteryDbHelper(this).getWritableDatabase();
        if (decimo == null) {
            // ano, fraccion, serie and sorteo stay NULL here, and SQLite treats NULLs as distinct
            // in a UNIQUE constraint, so the table's rule never refuses such a row.
            db.insert("decimos", null, values);
        } else {
            // Rows are found by numero, as MisnumerosFragment.deleteDecimo finds them.
            db.update("decimos", values, "numero = ?", new String[]{decimo.getNumero()});
        }
        db.close();

        // Only a save reports RESULT_OK; leaving by Back keeps the default cancelled result.
        setResult(RESULT_OK);
        finish();
    }
}

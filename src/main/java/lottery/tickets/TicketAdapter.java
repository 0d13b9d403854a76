/*
 * Binds each Ticket to a ticket_item row, reusing recycled rows, and passes taps on to two
 * listeners set by the owner. The prize shown is the service's per-décimo prize scaled by the
 * amount played.
 */
package lottery.tickets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvivik.loterianavidad2014.R;

import java.util.ArrayList;

/**
 * Rows of the user's décimos: number, description, amount played and result. Tapping a row
 * selects its ticket and the row's button deletes it, through the listeners that are set.
 */
public class TicketAdapter extends ArrayAdapter<Ticket> {

    public interface OnTicketSelectedListener {
        void onSelect(Ticket t);
    }

    public interface OnTicketDeleteListener {
        void onDelete(Ticket t);
    }

    /**
     * Both listeners must be set before rows are tapped, since a tap calls them without a check.
     */
    private OnTicketSelectedListener selectListener;
    private OnTicketDeleteListener deleteListener;

    public TicketAdapter(Context context, ArrayList<Ticket> tickets) {
        super(context, 0, tickets);
    }

    public void setSelectListener(OnTicketSelectedListener listener) {
        selectListener = listener;
    }

    public void setDeleteListener(OnTicketDeleteListener listener) {
        deleteListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.ticket_item, parent, false);
        }
        final Ticket t = getItem(position);

        ((TextView) row.findViewById(R.id.ticket_numero)).setText(t.getNumero());
        ((TextView) row.findViewById(R.id.ticket_descripcion)).setText(t.getDescripcion());
        ((TextView) row.findViewById(R.id.ticket_jugado)).setText("Jugado: " + t.getJugado() + "\u20ac");
        // Status 0 leaves the result text empty.
        String result = "";
        if (t.getStatus() == 1) {
            // The service's prize is for one 20 € décimo, as MisnumerosFragment counts the total.
            double won = Double.valueOf(t.getPremio()) / 20 * Double.valueOf(t.getJugado());
            result = "Premiado: " + String.format("%.2f", won) + "\u20ac";
        } else if (t.getStatus() == 2) {
            result = "Sin premio";
        }
        ((TextView) row.findViewById(R.id.ticket_premio)).setText(result);

        // Listeners are set again on every call, so a recycled row always acts on the ticket it
        // now shows.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onSelect(t);
            }
        });
        row.findViewById(R.id.ticket_borrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteListener.onDelete(t);
            }
        });
        return row;
    }
}

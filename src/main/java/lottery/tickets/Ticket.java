/*
 * Holds one row of the decimos table plus its result, and never changes after construction. It is
 * Serializable so it can travel as the "DECIMO" extra to EditardecimoActivity.
 */
package lottery.tickets;

import java.io.Serializable;

/**
 * One décimo of the user's list with its result. status is 0 with no result, 1 when prized and 2
 * when not prized; premio is what the service gives for one 20 € décimo of the number.
 */
public class Ticket implements Serializable {
    private final String numero;
    private final String ano;
    private final String fraccion;
    private final String serie;
    /**
     * Text as typed on the form; TicketAdapter parses it as a number when the ticket is prized.
     */
    private final String jugado;
    private final String sorteo;
    /**
     * Kept as text; TicketAdapter parses it as a number only when status is 1.
     */
    private final String premio;
    private final String descripcion;
    private final int status;

    public Ticket(String numero, String ano, String fraccion, String serie, String jugado,
                  String sorteo, String premio, String descripcion, int status) {
        this.numero = numero;
        this.ano = ano;
        this.fraccion = fraccion;
        this.serie = serie;
        this.jugado = jugado;
        this.sorteo = sorteo;
        this.premio = premio;
        this.descripcion = descripcion;
        this.status = status;
    }

    public String getNumero() {
        return numero;
    }

    public String getJugado() {
        return jugado;
    }

    public String getPremio() {
        return premio;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public int getStatus() {
        return status;
    }
}

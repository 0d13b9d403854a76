/*
 * Builds every service address from one base, which is read once when the class loads.
 */
package lottery.tickets;

/**
 * Addresses of the draw results service. All hang off one base address, read once from the
 * system property "lottery.api" so that a run can point it at a service on this machine.
 */
public class ApiUrls {
    /**
     * The property is read only when the class is first loaded, and setting it later changes
     * nothing. FakeService therefore sets it before any test starts the app.
     */
    public static final String BASE_URL = System.getProperty("lottery.api", "http://api.elpais.com/ws/");

    /**
     * The summary of the draw.
     */
    public static final String SUMMARY_URL = BASE_URL + "LoteriaNavidadPremiados?n=resumen";

    /**
     * The result of one number, which is appended to this prefix.
     */
    public static final String RESULTS_URL_PREFIX = BASE_URL + "LoteriaNavidadPremiados?n=";

    /**
     * The official results list, opened in the browser.
     */
    public static final String PDF_URL = BASE_URL + "LoteriaNavidadPremiados.pdf";
}

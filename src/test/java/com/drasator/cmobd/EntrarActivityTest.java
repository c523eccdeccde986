/*
 * Drives EntrarActivity and the account menu of MainActivity against a fresh ServidorCm in each
 * test. The flows covered are logging in, signing up with phone and email codes, password
 * recovery, the external sign-in return, adding and linking cars, team codes and logging out.
 * antes creates the one account and points the app at the server. Fields are found by their hint
 * and buttons by their text. Verification codes are read from the server's buzon map, keyed by
 * phone or email. Asynchronous results are awaited with host.hasta, and failures are read from the
 * activity's private error view.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drasator.cmobd.simulador.ServidorCm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Entrada, alta, recuperación, coches y equipo contra el servidor simulado. */
@RunWith(RobolectricTestRunner.class)
public class EntrarActivityTest {

    /**
     * The one account created in antes; tests log in with EMAIL or TEL together with CLAVE.
     */
    static final String EMAIL = "piloto@equipo.example", TEL = "600111222", CLAVE = "rally2026";
    Anfitrion host;
    ServidorCm cm;
    /**
     * The server's record of that account; tests pass it as team leader and read back fields the
     * server changes in it.
     */
    JSONObject piloto;

    @Before
    public void antes() throws Exception {
        host = new Anfitrion();
        cm = new ServidorCm(0);
        // The returned object is the server's live record, which is why cambiarElNombreEnMiCuenta
        // can poll it for the new name.
        piloto = cm.usuario("Piloto", "De Pruebas", EMAIL, TEL, CLAVE);
        Prefs.ponTxt(host.app, "api", cm.base() + "app_api.php");
        Prefs.ponNum(host.app, "ayudante_visto", 1);
    }

    @After
    public void despues() {
        host.cerrar();
        cm.close();
    }

    private EntrarActivity entrada(Intent i) throws Exception {
        EntrarActivity e = host.abrir(EntrarActivity.class, i);
        // Gives the activity time to show its first screen before the test looks at it.
        host.esperar(300);
        return e;
    }

    private EntrarActivity entrada() throws Exception {
        // A launcher intent, as when the app is opened from the home screen.
        return entrada(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private View pantalla() { return host.actual().getWindow().getDecorView(); }

    /**
     * Looks for the field with that hint in the open dialog first, then on the screen; if neither
     * has it, e stays null and setText fails the test.
     */
    private void escribir(String pista, String texto) {
        View hoja = Anfitrion.dialogo() != null ? Anfitrion.dialogo().getWindow().getDecorView() : null;
        EditText e = hoja != null ? Anfitrion.campo(hoja, pista) : null;
        if (e == null) e = Anfitrion.campo(pantalla(), pista);
        e.setText(texto);
    }

    /**
     * The view with that text must be a CheckBox, or the cast throws.
     */
    private void marcar(String texto) { ((CheckBox) Anfitrion.conTexto(pantalla(), texto)).setChecked(true); }

    /**
     * True once the text appears, either on the screen or in an open dialog, within 5 seconds.
     */
    private boolean ve(String texto) throws Exception {
        return host.hasta(() -> Anfitrion.conTexto(pantalla(), texto) != null
                || (Anfitrion.dialogo() != null && Anfitrion.conTexto(Anfitrion.dialogo().getWindow().getDecorView(), texto) != null), 5_000);
    }

    /**
     * Returns the error text only while the view is shown, so a hidden old message reads as empty.
     * Reflection failures become AssertionError, so the method can be used inside the polling
     * lambdas without declaring exceptions.
     */
    private String error(Activity a) {
        try {
            TextView t = ConCoche.campo(a, "error");
            return t.isShown() ? t.getText().toString() : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void entrarEnLaApp() throws Exception {
        // The move to MainActivity happens asynchronously, so it is polled for before the session
        // is checked.
        assertTrue(host.hasta(() -> host.actual() instanceof MainActivity, 5_000));
        assertTrue(Cuenta.dentro(host.app));
    }

    @Test
    public void entrar() throws Exception {
        entrada();
        escribir("Teléfono móvil o email", EMAIL);
        escribir("Contraseña", CLAVE);
        host.tocar("Entrar");
        entrarEnLaApp();
        assertEquals("Piloto", Cuenta.nombre(host.app));
    }

    @Test
    public void altaConSusCodigos() throws Exception {
        EntrarActivity e = entrada();
        host.tocar("Crear cuenta");
        assertTrue(ve("Crear cuenta"));
        escribir("Nombre", "Ana");
        escribir("Apellidos", "Copiloto");
        escribir("Teléfono móvil", "600999888");
        escribir("Email", "ana@equipo.example");
        escribir("Contraseña", "secreta1");
        marcar("Acepto las condiciones y la privacidad");
        marcarDatos();
        host.tocar("Crear cuenta");
        assertTrue(ve("Verifica tu móvil"));
        // A code that can never match: 111111 if the real one is 000000, and 000000 otherwise.
        escribir("Código del SMS", "000000".equals(cm.buzon.get("600999888")) ? "111111" : "000000");
        host.tocar("Verificar móvil");
        // The wrong code keeps the form on the SMS step and shows the error.
        assertTrue(host.hasta(() -> error(e).contains("no es correcto"), 5_000));
        // The real code the server stored for that phone.
        escribir("Código del SMS", cm.buzon.get("600999888"));
        host.tocar("Verificar móvil");
        assertTrue(ve("Verifica tu email"));
        // The text of the second step, matched exactly.
        assertNotNull(Anfitrion.conTexto(pantalla(), "Paso 2 de 2 · Te hemos mandado un email con un código de 6 cifras (mira también en correo no deseado)."));
        escribir("Código del email", cm.buzon.get("ana@equipo.example"));
        host.tocar("Verificar email");
        entrarEnLaApp();
        assertEquals("Ana", Cuenta.nombre(host.app));
    }

    /** La casilla del tratamiento de datos, que empieza por «Acepto que». */
    private void marcarDatos() {
        // Matched by prefix, and every text on the screen that starts with «Acepto que» is ticked,
        // so each of them must be a CheckBox.
        for (String t : Anfitrion.textos(pantalla())) if (t.startsWith("Acepto que")) marcar(t);
    }

    @Test
    public void recuperarLaClave() throws Exception {
        entrada();
        // Recovery starts from the phone written on the login form.
        escribir("Teléfono móvil o email", TEL);
        host.tocar("He olvidado la contraseña");
        assertTrue(ve("Recuperar contraseña"));
        host.tocar("Enviarme el código");
        assertTrue(ve("Escribe el código"));
        escribir("Código", cm.buzon.get(TEL));
        host.tocar("Continuar");
        assertTrue(ve("Contraseña nueva"));
        escribir("Contraseña nueva", "nueva123");
        escribir("Repite la contraseña", "nueva123");
        host.tocar("Cambiar y entrar");
        entrarEnLaApp();
        // Checked directly against the server: the old password now fails and the new one works.
        assertFalse(Cuenta.llamar(host.app, "entrar", new JSONObject().put("usuario", EMAIL).put("clave", CLAVE), false).optBoolean("ok"));
        assertTrue(Cuenta.llamar(host.app, "entrar", new JSONObject().put("usuario", EMAIL).put("clave", "nueva123"), false).optBoolean("ok"));
    }

    @Test
    public void vueltaDeGoogle() throws Exception {
        entrada();
        // Registers with the server a pending external sign-in under code g42, for a user who has
        // no account yet.
        cm.google("g42", "nuevo@gmail.example", "Nuevo", "De Google");
        Intent vuelta = new Intent(Intent.ACTION_VIEW, Uri.parse("cmobd://google?c=g42"));
        // Una vuelta que la app no pidió no entra.
        host.nuevoIntent(vuelta);
        host.esperar(1000);
        assertEquals(null, Anfitrion.conTexto(pantalla(), "Termina el alta"));
        // Retried until the button exists and the tap succeeds.
        assertTrue(host.hasta(() -> host.tocar("Continuar con Google"), 5_000));
        // The app opens the sign-in page outside itself, recorded in host.fuera; only after that
        // is the same return accepted.
        assertTrue(host.hasta(() -> !host.fuera.isEmpty(), 2_000));
        assertEquals("https://cuenta.example/CManager/AreaPrivada/google.php?app=1", host.fuera.get(0).getDataString());
        host.nuevoIntent(vuelta);
        assertTrue(ve("Termina el alta"));
        marcar("Acepto las condiciones y la privacidad");
        marcarDatos();
        host.tocar("Seguir: verificar mi móvil");
        // Sin móvil, el formulario vuelve con lo escrito.
        assertTrue(host.hasta(() -> error((Activity) host.actual()).equals("Falta el teléfono móvil."), 5_000));
        assertEquals("Nuevo", Anfitrion.campo(pantalla(), "Nombre").getText().toString());
        escribir("Teléfono móvil", "611222333");
        // The consent boxes are ticked again on the returned form.
        marcar("Acepto las condiciones y la privacidad");
        marcarDatos();
        host.tocar("Seguir: verificar mi móvil");
        assertTrue(ve("Verifica tu móvil"));
        escribir("Código del SMS", cm.buzon.get("611222333"));
        host.tocar("Verificar móvil");
        entrarEnLaApp();
        assertEquals("Nuevo", Cuenta.nombre(host.app));
    }

    /** Entra y abre la pantalla de coches como la pestaña «Coche». */
    private EntrarActivity coches(String vin) throws Exception {
        // Logs in first, then opens EntrarActivity at its car step with the given VIN as an extra.
        // An empty VIN lands on the list of cars, and a VIN lands on the new-car form.
        ConCoche.entrar(host, EMAIL, CLAVE);
        return entrada(new Intent().putExtra("paso", "coche").putExtra("vin", vin));
    }

    /**
     * Taps the row, types into the dialog field whose hint matches the row's name, and accepts.
     */
    private void dato(String fila, String valor) throws Exception {
        host.tocar(fila);
        escribir(fila, valor);
        host.tocar("Aceptar");
    }

    @Test
    public void cocheAnadidoYElegido() throws Exception {
        coches("");
        assertTrue(ve("Mis coches"));
        host.tocar("+  Coche");
        assertTrue(ve("Coche nuevo"));
        dato("Marca", "Seat");
        host.tocar("Modelo");
        // Las sugerencias de modelo salen de la marca puesta.
        AutoCompleteTextView modelo = (AutoCompleteTextView) Anfitrion.campo(Anfitrion.dialogo().getWindow().getDecorView(), "Modelo");
        // The suggestions arrive asynchronously, so the adapter is polled until it holds two
        // entries for the brand Seat.
        assertTrue(host.hasta(() -> modelo.getAdapter() != null && modelo.getAdapter().getCount() == 2, 5_000));
        modelo.setText("Ibiza");
        host.tocar("Aceptar");
        host.tocar("Guardar coche");
        assertTrue(ve("Mis coches"));
        // The saved car is listed by brand and model; choosing it with Seleccionar opens the app
        // with it as the active car.
        host.tocar("Seat Ibiza");
        host.tocar("Seleccionar");
        entrarEnLaApp();
        assertEquals("Seat Ibiza", Coches.nombre(Coches.actual(host.app)));
    }

    /** El piloto, jefe de un equipo con un vehículo sin VIN. */
    private JSONObject jefeConEquipo() throws Exception {
        // A team led by the account, with one vehicle whose VIN is empty.
        JSONObject equipo = cm.equipo("Rally Team", "TEAM2026", piloto);
        return cm.vehiculo(equipo, "Coche 7", "Peugeot", "208", "Rally4", "");
    }

    @Test
    public void cocheNuevoVinculadoConUnoDelEquipo() throws Exception {
        JSONObject v7 = jefeConEquipo();
        coches("VF3ABCDEF12345678");
        // With a VIN passed, the car step opens on the new-car form, which offers the team's
        // vehicle without a VIN as a radio option to link.
        assertTrue(ve("Coche nuevo"));
        ((RadioButton) Anfitrion.conTexto(pantalla(), "Coche 7 · sin VIN")).setChecked(true);
        host.tocar("Guardar coche");
        entrarEnLaApp();
        JSONObject coche = Coches.actual(host.app);
        assertEquals("Peugeot 208 Rally4", Coches.nombre(coche));
        // The local car keeps the vehicle's id under cm, and the account's car points to the same
        // id. The server record returned earlier is live, so the VIN the app sent can be read
        // straight from it.
        assertEquals(v7.optInt("id"), coche.optInt("cm"));
        assertEquals(v7.optInt("id"), Cuenta.coche(host.app));
        // El jefe le ha puesto al vehículo del equipo el VIN leído.
        assertEquals("VF3ABCDEF12345678", v7.optString("bastidor"));
    }

    /** Desde la lista de coches, la «Conexión con CManager» de un coche guardado. */
    private void conexionConCm(String coche) throws Exception {
        // Reaches the list of cars by opening the new-car form and pressing back.
        host.tocar("+  Coche");
        host.actual().onBackPressed();
        assertTrue(ve("Mis coches"));
        // Tapped twice to reach the saved car's sheet.
        host.tocar(coche);
        host.tocar(coche);
        host.tocar("Elegir su vehículo del equipo en CManager");
        assertTrue(ve("Conexión con CManager"));
    }

    @Test
    public void cocheGuardadoVinculadoDesdeSuFicha() throws Exception {
        JSONObject v7 = jefeConEquipo();
        coches("");
        // Saved straight into local storage, with no VIN and no link.
        Coches.guardar(host.app, new JSONObject().put("marca", "Peugeot").put("modelo", "208"));
        conexionConCm("Peugeot 208");
        host.tocar("Coche 7");
        host.tocar("Conectar");
        assertTrue(ve("Mis coches"));
        assertEquals(v7.optInt("id"), Coches.actual(host.app).optInt("cm"));
        assertEquals(v7.optInt("id"), Cuenta.coche(host.app));
    }

    @Test
    public void altaEnCmDeUnCocheQueNoEsElActivo() throws Exception {
        JSONObject equipo = cm.equipo("Rally Team", "TEAM2026", piloto);
        JSONObject v7 = cm.vehiculo(equipo, "Coche 7", "Renault", "Clio", "Rally5", "");
        coches("");
        // Saved first, so the next save makes a different car the active one.
        Coches.guardar(host.app, new JSONObject().put("marca", "Toyota").put("modelo", "Yaris").put("version", "GR")
                .put("vin", "JTDKB3FU003456789"));
        // El activo, el último guardado, es el Clio del vehículo 7.
        Coches.guardar(host.app, new JSONObject().put("marca", "Renault").put("modelo", "Clio").put("cm", v7.optInt("id")));
        conexionConCm("Toyota Yaris GR");
        host.tocar("Darlo de alta en CManager");
        host.tocar("Conectar");
        assertTrue(ve("Mis coches"));
        // The active car's vehicle keeps an empty VIN. The Yaris gets a new vehicle, second in the
        // team's list, carrying its VIN and version, and the local Yaris stores that new id.
        assertEquals("", v7.optString("bastidor"));
        JSONObject nuevo = equipo.getJSONArray("vehiculos").getJSONObject(1);
        assertEquals("JTDKB3FU003456789", nuevo.optString("bastidor"));
        assertEquals("GR", nuevo.optString("version"));
        assertEquals(nuevo.optInt("id"), Coches.deVin(host.app, "JTDKB3FU003456789").optInt("cm"));
    }

    @Test
    public void cambiarElNombreEnMiCuenta() throws Exception {
        ConCoche.entrar(host, EMAIL, CLAVE);
        host.abrir(MainActivity.class, new Intent());
        host.tocar("Menú");
        host.tocar("Mi cuenta");
        assertTrue(ve("Guardar nombre"));
        escribir("Nombre", "Pilota");
        host.tocar("Guardar nombre");
        // Polls the server's live record until the new name is saved there.
        assertTrue(host.hasta(() -> "Pilota".equals(piloto.optString("nombre")), 5_000));
    }

    @Test
    public void vincularseConUnEquipoYCambiar() throws Exception {
        // Two teams with no leader; only their codes matter in this test.
        cm.equipo("Rally Team", "TEAM2026", null);
        cm.equipo("Otro Team", "OTRO2026", null);
        ConCoche.entrar(host, EMAIL, CLAVE);
        host.abrir(MainActivity.class, new Intent());
        host.tocar("Menú");
        host.tocar("Vincular con CM Manager");
        // Typed in lower case and with a dash, and it still links to the team whose code is
        // TEAM2026.
        escribir("Código de 8 letras y números", "team-2026");
        host.tocar("Vincular");
        assertTrue(host.hasta(() -> Cuenta.equipo(host.app) != null, 5_000));
        assertEquals("Rally Team", Cuenta.equipo(host.app).optString("nombre"));
        // Un enlace de otro equipo, con la sesión iniciada: pide confirmar el cambio.
        entrada(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cmanager.example/CManager/v?k=OTRO2026")));
        assertTrue(ve("¿Cambiar de equipo?"));
        host.tocar("Sí, cambiar de equipo");
        assertTrue(host.hasta(() -> "Otro Team".equals(Cuenta.equipo(host.app).optString("nombre")), 5_000));
    }

    @Test
    public void codigoDelEquipoSinSesion() throws Exception {
        cm.equipo("Rally Team", "TEAM2026", null);
        entrada();
        host.tocar("Tengo un código de mi equipo (CM Manager)");
        // A code the server does not know leaves the form in place with an error.
        escribir("Código de 8 letras y números", "MALO2026");
        host.tocar("Vincular");
        assertTrue(ve("Ese código no es válido o ha caducado."));
        escribir("Código de 8 letras y números", "TEAM2026");
        host.tocar("Vincular");
        // A valid code, given without a session, goes straight into the app with a session and the
        // team linked.
        entrarEnLaApp();
        assertEquals("Rally Team", Cuenta.equipo(host.app).optString("nombre"));
    }

    @Test
    public void salirDeLaCuenta() throws Exception {
        ConCoche.entrar(host, EMAIL, CLAVE);
        host.abrir(MainActivity.class, new Intent());
        host.tocar("Menú");
        // Logging out clears the session and returns to the login screen of EntrarActivity.
        host.tocar("Salir de la cuenta");
        host.esperar(300);
        assertFalse(Cuenta.dentro(host.app));
        assertTrue(host.actual() instanceof EntrarActivity);
        assertTrue(ve("Entra en tu cuenta"));
    }

    @Test
    public void camposVaciosYCodigosMalos() throws Exception {
        EntrarActivity e = entrada();
        // Empty fields are caught on the device, so the error is read at once with no polling.
        host.tocar("Entrar");
        assertEquals("Escribe tu teléfono o email y la contraseña.", error(e));
        escribir("Teléfono móvil o email", EMAIL);
        escribir("Contraseña", "otra");
        host.tocar("Entrar");
        // A wrong password is judged by the server, so its error is polled for.
        assertTrue(host.hasta(() -> error(e).equals("Usuario o contraseña incorrectos."), 5_000));
        host.tocar("Crear cuenta");
        // The first tap opens the sign-up form, and the second submits it without any consent
        // ticked.
        host.tocar("Crear cuenta");
        assertTrue(error(e).startsWith("Sin aceptar las condiciones"));
        marcar("Acepto las condiciones y la privacidad");
        marcarDatos();
        host.tocar("Crear cuenta");
        // With the consents ticked, the first missing field reported is the name.
        assertEquals("Rellena nombre.", error(e));
        host.tocar("Ya tengo cuenta: entrar");
        escribir("Teléfono móvil o email", "");
        host.tocar("He olvidado la contraseña");
        host.tocar("Enviarme el código");
        assertEquals("Escribe tu teléfono móvil o tu email.", error(e));
        escribir("Teléfono móvil o email", EMAIL);
        host.tocar("Enviarme el código");
        assertTrue(ve("Escribe el código"));
        escribir("Código", "123");
        host.tocar("Continuar");
        // The length of the code is checked before any server call.
        assertEquals("El código tiene 6 cifras.", error(e));
        // A six-digit code that can never match the one sent to EMAIL.
        escribir("Código", cm.buzon.get(EMAIL).equals("999999") ? "999998" : "999999");
        host.tocar("Continuar");
        assertTrue(host.hasta(() -> error(e).equals("El código no es correcto."), 5_000));
        escribir("Código", cm.buzon.get(EMAIL));
        host.tocar("Continuar");
        assertTrue(ve("Repite la contraseña"));
        escribir("Contraseña nueva", "corta");
        host.tocar("Cambiar y entrar");
        // Checked locally, in this order: the length of the password first, then whether both
        // fields match.
        assertEquals("La contraseña tiene que tener al menos 6 caracteres.", error(e));
        escribir("Contraseña nueva", "larga123");
        escribir("Repite la contraseña", "larga124");
        host.tocar("Cambiar y entrar");
        assertEquals("Las dos contraseñas no coinciden.", error(e));
    }

    @Test
    public void fichaSinMarcaVinOcupadoYSesionCaducada() throws Exception {
        JSONObject equipo = cm.equipo("Rally Team", "TEAM2026", piloto);
        cm.vehiculo(equipo, "Coche 9", "Ford", "Fiesta", "Rally4", "WF0AXXGAJA1234567");
        EntrarActivity e = coches("WF0AXXGAJA1234567");
        assertTrue(ve("Coche nuevo"));
        host.tocar("Guardar coche");
        // Missing brand and model are refused without a server call.
        assertEquals("Pon al menos la marca y el modelo.", error(e));
        dato("Marca", "Ford");
        dato("Modelo", "Fiesta");
        // Asking for registration on the server makes the server reject the VIN that the team's
        // vehicle already holds.
        marcar("Dar de alta en CManager");
        host.tocar("Guardar coche");
        assertTrue(host.hasta(() -> error(e).startsWith("Ese VIN ya está en «Coche 9»"), 5_000));
        // Con la sesión caducada en CM, vuelve a la entrada.
        Coches.guardar(host.app, new JSONObject().put("marca", "Seat").put("modelo", "León"));
        // Logs in again and opens the list; that activity is then finished, and a new one is
        // opened with lista set.
        coches("");
        host.actual().finish();
        EntrarActivity otra = entrada(new Intent().putExtra("paso", "coche").putExtra("lista", true));
        // Emptying the server's sessions makes the next authenticated call get the expired-session
        // reply.
        cmOlvidaSesiones();
        host.tocar("Seat León");
        host.tocar("Seat León");
        marcar("Dar de alta en CManager");
        host.tocar("Guardar cambios");
        // Saving with registration gets that reply; the screen shows the error and then the login
        // form.
        assertTrue(host.hasta(() -> error(otra).equals("Tu sesión ha caducado. Vuelve a entrar."), 5_000));
        assertNotNull(Anfitrion.conTexto(pantalla(), "Entra en tu cuenta"));
    }

    private void cmOlvidaSesiones() throws Exception {
        // Reads ServidorCm's private sesiones map through reflection.
        java.util.Map<?, ?> s = ConCoche.campo(cm, "sesiones");
        s.clear();
    }
}

/*
 * Builds and shows a bottom sheet dialog. The setters store title, message, option items, adapter,
 * free view, button texts and listeners in fields, and create() hands the builder to Ventana,
 * whose constructor reads them once to assemble the view tree. The layout is fixed at that point,
 * but item and button listeners are looked up in the builder's fields at click time, so replacing
 * them later still takes effect. When cancelable, the panel is wrapped in Bajar, which claims
 * downward drags, moves the sheet with the finger, and then either cancels the dialog or snaps the
 * sheet back.
 */
package com.drasator.cmobd;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Hoja inferior con la forma de uso de un constructor de diálogos: título, mensaje, lista de
 * opciones (simple o de elección única), lista con adaptador o vista libre, y hasta tres botones:
 * el principal a todo el ancho y los otros dos lado a lado bajo él. Redondeada por arriba, sube
 * desde abajo y, si se puede cancelar, se cierra arrastrándola hacia abajo.
 */
final class Hoja {

    /**
     * Paleta de colores.
     */
    static final int FONDO = 0xFF1A1E24, TINTA = 0xFFEEF1F4, TENUE = 0xFF9AA3AD, LINEA = 0xFF2A3038;
    /**
     * Background of the two side-by-side, non-principal buttons.
     */
    static final int SECUNDARIO = 0xFF262B33;
    /**
     * APAGADO colours an unselected choice dot; ROJO colours the principal button and the selected
     * dot.
     */
    static final int APAGADO = 0xFF7C8590, ROJO = 0xFFF32D21;

    /**
     * Every view Ventana builds is created with this context.
     */
    private final Context contexto;

    private CharSequence titulo, mensaje;
    private CharSequence[] items;
    private ListAdapter adaptador;
    private View vista;
    private DialogInterface.OnClickListener alItem;
    /**
     * -2 means a plain item list with no dots; any value of -1 or more switches the rows to single
     * choice. With -1 no position matches, so every dot starts empty.
     */
    private int marcado = -2;
    /**
     * Index 0 is positive, 1 negative, 2 neutral; a null text means that button is never added.
     */
    private final CharSequence[] textoBoton = new CharSequence[3];
    private final DialogInterface.OnClickListener[] alBoton = new DialogInterface.OnClickListener[3];
    private DialogInterface.OnDismissListener alCerrar;
    private DialogInterface.OnCancelListener alCancelar;
    /**
     * Controls both Dialog.setCancelable and whether the panel is wrapped in Bajar for
     * drag-to-close.
     */
    private boolean cancelable = true;

    public Hoja(Context contexto) {
        this.contexto = contexto;
    }

    /**
     * Converts dp to pixels by rounding the density product, for example 22 dp at density 2.75
     * gives 60.5, which rounds to 61 px.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * All four corners get the same radius, converted from dp to pixels.
     */
    public static GradientDrawable redondo(Context c, int sRgb, float radioDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(sRgb);
        d.setCornerRadius(dp(c, radioDp));
        return d;
    }

    /**
     * setTextSize(float) takes sp; the typeface is changed only when bold is requested.
     */
    public static TextView texto(Context c, CharSequence s, float sp, int sRgb, boolean negrita) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(sRgb);
        if (negrita) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Envoltorio que deja cerrar la hoja arrastrándola hacia abajo.
     */
    public static final class Bajar extends android.widget.FrameLayout {
        /**
         * Cancelled at the end of the slide-down animation.
         */
        private final Dialog dialogo;
        private final View hoja;
        /**
         * The system touch slop in pixels: the minimum downward travel before a drag is claimed.
         */
        private final int margenToque;
        /**
         * tirando is true once this view owns the drag; desdeArriba records whether the gesture
         * began within 64 dp of the sheet's top edge.
         */
        private boolean tirando, desdeArriba;
        /**
         * Raw screen coordinates of the gesture start; yInicial is moved to the point where the
         * drag is claimed.
         */
        private float yInicial, xInicial;
        /**
         * Created lazily on the first drag event and released on UP or CANCEL.
         */
        private android.view.VelocityTracker rastreador;

        public Bajar(Dialog dialogo, View hoja) {
            super(hoja.getContext());
            this.dialogo = dialogo;
            this.hoja = hoja;
            this.margenToque = android.view.ViewConfiguration.get(hoja.getContext()).getScaledTouchSlop();
            // The sheet fills the width and wraps its height.
            addView(hoja, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        /**
         * ¿Puede algo visible del contenido desplazarse todavía hacia arriba? Mientras pueda, los
         * deslizamientos son suyos y no se roban para cerrar.
         */
        private static boolean subeAlgo(android.view.View v) {
            // Hidden or gone subtrees are skipped, and the search is depth-first, stopping at the
            // first match.
            if (v.getVisibility() != android.view.View.VISIBLE) return false;
            // Only ScrollView and ListView count as scrollers; other view groups are only searched
            // through their children.
            if ((v instanceof android.widget.ScrollView || v instanceof android.widget.ListView)
                    && v.canScrollVertically(-1)) return true;
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0, n = ((android.view.ViewGroup) v).getChildCount(); i < n; i++)
                    if (subeAlgo(((android.view.ViewGroup) v).getChildAt(i))) return true;
            }
            return false;
        }

        /**
         * Al tocar se apunta dónde empezó el gesto y si fue cerca del borde de arriba. Al tirar
         * hacia abajo se queda con el toque antes de que lo tome lo que hay debajo, salvo que el
         * contenido aún pueda subir y el gesto no empezara arriba.
         */
        @Override
        public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    // Raw coordinates keep the comparison in the same screen space as
                    // getLocationOnScreen.
                    yInicial = ev.getRawY();
                    xInicial = ev.getRawX();
                    tirando = false;
                    int[] borde = new int[2];
                    hoja.getLocationOnScreen(borde);
                    // For example, at density 3 a touch less than 192 px below the sheet's top
                    // counts as starting at the top.
                    desdeArriba = ev.getRawY() - borde[1] < 64 * getResources().getDisplayMetrics().density;
                    // Not intercepting on DOWN lets children still receive taps and start their
                    // own scrolling.
                    return false;
                case android.view.MotionEvent.ACTION_MOVE:
                    float desliza = ev.getRawY() - yInicial;
                    // Needs downward travel beyond the slop that also exceeds the sideways travel.
                    // For example, with a slop of 24 px, dy 30 and dx 10 are claimed if the
                    // gesture started at the top or nothing can scroll up.
                    if (!tirando && desliza > margenToque && desliza > Math.abs(ev.getRawX() - xInicial)
                            && (desdeArriba || !subeAlgo(hoja))) {
                        tirando = true;
                        // Resetting the origin makes the sheet's translation start at zero here,
                        // instead of jumping by the slop.
                        yInicial = ev.getRawY();
                        // Returning true sends CANCEL to the child and routes the rest of the
                        // gesture to onTouchEvent.
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        /**
         * Mueve la hoja bajo el dedo; al soltar, si bajó más de un cuarto de su alto o se soltó
         * deprisa, la baja del todo y cancela el diálogo; si no, vuelve a su sitio.
         */
        @Override
        public boolean onTouchEvent(android.view.MotionEvent ev) {
            if (!tirando) {
                /* El toque llegó sin interceptar: solo se empieza a tirar si el gesto baja más de lo que se mueve de lado. */
                if (ev.getActionMasked() != android.view.MotionEvent.ACTION_MOVE)
                    return ev.getActionMasked() == android.view.MotionEvent.ACTION_DOWN;
                // yInicial and xInicial were set when DOWN passed through onInterceptTouchEvent.
                // The same slop, direction and scroll checks apply as there.
                float desliza = ev.getRawY() - yInicial;
                if (desliza > margenToque && desliza > Math.abs(ev.getRawX() - xInicial)
                        && (desdeArriba || !subeAlgo(hoja))) {
                    tirando = true;
                    yInicial = ev.getRawY();
                } else {
                    // Not a drag yet, so the move is consumed without moving the sheet.
                    return true;
                }
            }
            if (rastreador == null) rastreador = android.view.VelocityTracker.obtain();
            rastreador.addMovement(ev);
            switch (ev.getActionMasked()) {
                case android.view.MotionEvent.ACTION_MOVE:
                    // Clamped at 0 so the sheet can never be pulled above its resting place.
                    hoja.setTranslationY(Math.max(0, ev.getRawY() - yInicial));
                    break;
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                    // Units of 1000 give pixels per second; a positive Y velocity means downward.
                    rastreador.computeCurrentVelocity(1000);
                    float velocidad = rastreador.getYVelocity();
                    rastreador.recycle();
                    rastreador = null;
                    tirando = false;
                    // CANCEL takes the same decision as UP. For an 800 px sheet, a translation
                    // above 200 px or a downward fling faster than 1500 px/s closes it.
                    if (hoja.getTranslationY() > hoja.getHeight() / 4f || velocidad > 1500) {
                        // Cancelling only after the slide finishes runs the cancel listener and
                        // dismisses the dialog.
                        hoja.animate().translationY(hoja.getHeight()).setDuration(150).withEndAction(dialogo::cancel).start();
                    } else {
                        hoja.animate().translationY(0).setDuration(150).start();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Los hijos solo pueden impedir la intercepción mientras el contenido aún pueda subir.
         */
        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallow) {
            // Requests to allow interception always pass. Requests to block it pass only while the
            // content can still scroll up, so drag-to-close stays reachable at the top.
            if (!disallow || subeAlgo(hoja)) super.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * El diálogo que se muestra.
     */
    public static final class Ventana extends Dialog {

        /**
         * Holds only the free view; setView empties it and puts a new one in.
         */
        private final LinearLayout zonaVista;
        private final TextView tituloVista;
        private final Button[] botones = new Button[3];
        /**
         * Dot views in row order, so an index equals the item position. It is filled only in
         * single-choice mode.
         */
        private final List<TextView> marcas = new ArrayList<>();
        private final Hoja hoja;

        public Ventana(Hoja hoja) {
            super(hoja.contexto);
            this.hoja = hoja;
            Context c = hoja.contexto;

            // Must precede setContentView, because Android rejects window features requested after
            // the content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCancelable(hoja.cancelable);
            if (hoja.alCancelar != null) setOnCancelListener(hoja.alCancelar);
            if (hoja.alCerrar != null) setOnDismissListener(hoja.alCerrar);

            /* El contenedor de la hoja, redondeado por arriba. */
            LinearLayout panel = new LinearLayout(c);
            panel.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable fondoPanel = new GradientDrawable();
            fondoPanel.setColor(FONDO);
            float r = dp(c, 22);
            // The radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left,
            // so only the top corners are rounded.
            fondoPanel.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
            panel.setBackground(fondoPanel);
            panel.setPadding(0, dp(c, 10), 0, dp(c, 14));

            /* El asa de arrastre. */
            View agar = new View(c);
            agar.setBackground(redondo(c, 0xFF3A414B, 3));
            LayoutParams pa = new LayoutParams(dp(c, 40), dp(c, 5));
            pa.gravity = Gravity.CENTER_HORIZONTAL;
            pa.setMargins(0, 0, 0, dp(c, 8));
            panel.addView(agar, pa);

            // Built even without a title, hidden as GONE, so that setTitle can show it later.
            tituloVista = texto(c, hoja.titulo == null ? "" : hoja.titulo, 20, TINTA, true);
            tituloVista.setPadding(dp(c, 22), dp(c, 6), dp(c, 22), dp(c, 6));
            tituloVista.setVisibility(hoja.titulo == null ? View.GONE : View.VISIBLE);
            panel.addView(tituloVista);

            /* Mensaje, si lo hay, y bajo él la vista libre y la lista de opciones. */
            LinearLayout cuerpo = new LinearLayout(c);
            cuerpo.setOrientation(LinearLayout.VERTICAL);
            cuerpo.setPadding(dp(c, 22), 0, dp(c, 22), dp(c, 6));
            if (hoja.mensaje != null) {
                TextView m = texto(c, hoja.mensaje, 15, 0xFFC4C9D1, false);
                m.setLineSpacing(0, 1.2f);
                m.setPadding(0, dp(c, 2), 0, dp(c, 10));
                cuerpo.addView(m);
            }
            zonaVista = new LinearLayout(c);
            zonaVista.setOrientation(LinearLayout.VERTICAL);
            cuerpo.addView(zonaVista);
            // The free view sits above the option rows, because zonaVista was added to cuerpo
            // before them.
            if (hoja.vista != null) ponerVista(hoja.vista);
            if (hoja.items != null) {
                for (int i = 0; i < hoja.items.length; i++) cuerpo.addView(fila(c, i));
            }

            ScrollView scroll = new ScrollView(c);
            scroll.addView(cuerpo);
            // Weight 1 lets the scrolling area shrink, so the buttons stay visible when the window
            // height is capped.
            panel.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

            /* Lista con adaptador: elegir una fila avisa y cierra la hoja. */
            if (hoja.adaptador != null) {
                // Kept outside the ScrollView with a fixed height of 300 dp.
                ListView lv = new ListView(c);
                lv.setAdapter(hoja.adaptador);
                lv.setDivider(new ColorDrawable(LINEA));
                lv.setDividerHeight(1);
                lv.setOnItemClickListener((a, v, i, id) -> {
                    // The listener receives the adapter position; the sheet closes even when no
                    // listener is set.
                    if (hoja.alItem != null) hoja.alItem.onClick(this, i);
                    dismiss();
                });
                LayoutParams llv = new LayoutParams(LayoutParams.MATCH_PARENT, dp(c, 300));
                llv.setMargins(dp(c, 14), 0, dp(c, 14), dp(c, 6));
                panel.addView(lv, llv);
            }

            /* Columna de botones: el principal, a todo el ancho; el neutro y el negativo, lado a lado bajo él. */
            LinearLayout colBot = new LinearLayout(c);
            colBot.setOrientation(LinearLayout.VERTICAL);
            colBot.setPadding(dp(c, 22), dp(c, 6), dp(c, 22), 0);
            if (hoja.textoBoton[0] != null) {
                botones[0] = boton(c, hoja.textoBoton[0], true, DialogInterface.BUTTON_POSITIVE);
                colBot.addView(botones[0], new LayoutParams(MATCH_PARENT, dp(c, 52)));
            }
            LinearLayout hilaBot = new LinearLayout(c);
            /* Índices en textoBoton: 2 neutro, 1 negativo. */
            int[] aux = {2, 1};
            // Neutral is added first, so it sits on the left and negative on the right.
            for (int i : aux) {
                if (hoja.textoBoton[i] == null) continue;
                botones[i] = boton(c, hoja.textoBoton[i], false,
                        i == 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL);
                LayoutParams lb = new LayoutParams(0, dp(c, 48), 1);
                // Only the second button gets a left margin, giving an 8 dp gap between the two.
                lb.setMargins(hilaBot.getChildCount() > 0 ? dp(c, 8) : 0, dp(c, 8), 0, 0);
                hilaBot.addView(botones[i], lb);
            }
            if (hilaBot.getChildCount() > 0) colBot.addView(hilaBot);
            // Empty rows and columns are left out, so a sheet with no buttons adds nothing here.
            if (colBot.getChildCount() > 0) panel.addView(colBot);

            /* Si se puede cancelar, se envuelve para poder cerrarla arrastrando hacia abajo. */
            setContentView(hoja.cancelable ? new Bajar(this, panel) : panel);
            Window w = getWindow();
            if (w != null) {
                // A transparent window background lets the rounded top corners of the panel show.
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.setGravity(Gravity.BOTTOM);
                w.setLayout(MATCH_PARENT, WRAP_CONTENT);
                w.setDimAmount(0.55f);
                /* Entra subiendo desde abajo. */
                w.getAttributes().windowAnimations = android.R.style.Animation_InputMethod;
                /* Como mucho, el 90 % del alto de la pantalla. */
                int altoMax = (int) (c.getResources().getDisplayMetrics().heightPixels * 0.9f);
                // Posted so that it runs after layout, once the height is known. On a 2400 px
                // screen, a panel taller than 2160 px caps the window at 2160.
                panel.post(() -> {
                    if (panel.getHeight() > altoMax) w.setLayout(MATCH_PARENT, altoMax);
                });
            }
        }

        /**
         * Botón plano de columna; el principal, rojo.
         */
        private Button boton(Context c, CharSequence t, boolean principal, int cual) {
            Button b = new Button(c);
            b.setText(t);
            b.setAllCaps(false);
            b.setTextSize(principal ? 17 : 15);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setTextColor(principal ? 0xFFFFFFFF : TINTA);
            b.setStateListAnimator(null);
            b.setBackground(redondo(c, principal ? ROJO : SECUNDARIO, 14));
            // Maps the DialogInterface constant to the array index used by textoBoton and alBoton.
            final int indice = cual == DialogInterface.BUTTON_POSITIVE ? 0
                    : cual == DialogInterface.BUTTON_NEGATIVE ? 1 : 2;
            b.setOnClickListener(v -> {
                // The listener is read at click time, and dismiss runs whether or not one is set.
                if (hoja.alBoton[indice] != null) hoja.alBoton[indice].onClick(this, cual);
                dismiss();
            });
            return b;
        }

        /**
         * Una fila de la lista de opciones; en la de elección única lleva un punto, rojo en la
         * elegida, y elegir no cierra la hoja.
         *
         * @param pos posición de la fila.
         * @return la fila armada, con su separador si no es la primera.
         */
        private View fila(Context c, int pos) {
            LinearLayout f = new LinearLayout(c);
            f.setGravity(Gravity.CENTER_VERTICAL);
            f.setMinimumHeight(dp(c, 52));
            f.setPadding(dp(c, 4), dp(c, 10), dp(c, 4), dp(c, 10));
            // The ripple foreground is applied only if the theme resolves
            // selectableItemBackground.
            TypedValue ondulado = new TypedValue();
            if (c.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ondulado, true))
                f.setForeground(c.getDrawable(ondulado.resourceId));

            // Any marcado of -1 or more means single choice; -2 draws a chevron instead of a dot.
            boolean monovalor = hoja.marcado >= -1;
            if (monovalor) {
                TextView punto = texto(c, pos == hoja.marcado ? "●" : "○", 18,
                        pos == hoja.marcado ? ROJO : APAGADO, false);
                punto.setGravity(Gravity.CENTER);
                marcas.add(punto);
                f.addView(punto, new LayoutParams(dp(c, 30), WRAP_CONTENT));
            }
            // Bold only for the row chosen when the sheet was built.
            TextView t = texto(c, hoja.items[pos], 16, TINTA, monovalor && pos == hoja.marcado);
            t.setPadding(monovalor ? dp(c, 6) : 0, 0, dp(c, 8), 0);
            f.addView(t, new LayoutParams(0, WRAP_CONTENT, 1));
            if (!monovalor) f.addView(texto(c, "›", 20, 0xFF4B525C, false));

            f.setOnClickListener(v -> {
                if (monovalor) {
                    /* Se repintan los puntos al instante y la hoja sigue abierta. */
                    for (int i = 0; i < marcas.size(); i++) {
                        // Only the dot views are repainted here.
                        marcas.get(i).setText(i == pos ? "●" : "○");
                        marcas.get(i).setTextColor(i == pos ? ROJO : APAGADO);
                    }
                    // In single choice the listener gets the position and the sheet stays open; in
                    // a plain list it closes after the callback.
                    if (hoja.alItem != null) hoja.alItem.onClick(this, pos);
                } else {
                    if (hoja.alItem != null) hoja.alItem.onClick(this, pos);
                    dismiss();
                }
            });
            LinearLayout fila = new LinearLayout(c);
            fila.setOrientation(LinearLayout.VERTICAL);
            // Each row but the first carries a one-pixel separator above it.
            if (pos > 0) {
                View sep = new View(c);
                sep.setBackgroundColor(LINEA);
                fila.addView(sep, new LayoutParams(MATCH_PARENT, 1));
            }
            fila.addView(f);
            return fila;
        }

        /**
         * Pone la vista libre en su hueco, quitándola antes de su padre anterior.
         *
         * @param vista vista a poner.
         */
        private void ponerVista(View vista) {
            // Detaching first avoids the IllegalStateException that addView throws for a child
            // that already has a parent.
            if (vista.getParent() instanceof ViewGroup)
                ((ViewGroup) vista.getParent()).removeView(vista);
            zonaVista.addView(vista, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        /**
         * El botón de cada tipo.
         *
         * @param cual POSITIVE/NEGATIVE/NEUTRAL.
         * @return el botón o null.
         */
        public Button getButton(int cual) {
            // Returns null for any other constant, and also when that button was never configured.
            return cual == DialogInterface.BUTTON_POSITIVE ? botones[0]
                    : cual == DialogInterface.BUTTON_NEGATIVE ? botones[1]
                    : cual == DialogInterface.BUTTON_NEUTRAL ? botones[2] : null;
        }

        @Override
        public void setTitle(CharSequence t) {
            // A null title hides the view; anything else shows it.
            tituloVista.setText(t);
            tituloVista.setVisibility(t == null ? View.GONE : View.VISIBLE);
        }

        public void setView(View vista) {
            // Clears the previous free view before the new one is attached.
            zonaVista.removeAllViews();
            ponerVista(vista);
        }
    }

    public Hoja setTitle(CharSequence t) {
        this.titulo = t;
        return this;
    }

    public Hoja setMessage(CharSequence t) {
        this.mensaje = t;
        return this;
    }

    /**
     * Resets marcado to -2, so an earlier single-choice call no longer puts dots on the rows.
     */
    public Hoja setItems(CharSequence[] elementos, DialogInterface.OnClickListener alPulsar) {
        this.items = elementos;
        this.alItem = alPulsar;
        this.marcado = -2;
        return this;
    }

    /**
     * An elegido of -1 shows every dot empty; the chosen position is marked when the rows are
     * built.
     */
    public Hoja setSingleChoiceItems(CharSequence[] elementos, int elegido, DialogInterface.OnClickListener alPulsar) {
        this.items = elementos;
        this.alItem = alPulsar;
        this.marcado = elegido;
        return this;
    }

    public Hoja setView(View laVista) {
        this.vista = laVista;
        return this;
    }

    /**
     * Shares alItem with the option items, so this listener replaces any set by setItems or
     * setSingleChoiceItems.
     */
    public Hoja setAdapter(ListAdapter adaptador, DialogInterface.OnClickListener alPulsar) {
        this.adaptador = adaptador;
        this.alItem = alPulsar;
        return this;
    }

    public Hoja setPositiveButton(CharSequence t, DialogInterface.OnClickListener o) {
        textoBoton[0] = t;
        alBoton[0] = o;
        return this;
    }

    public Hoja setNegativeButton(CharSequence t, DialogInterface.OnClickListener o) {
        textoBoton[1] = t;
        alBoton[1] = o;
        return this;
    }

    public Hoja setNeutralButton(CharSequence t, DialogInterface.OnClickListener o) {
        textoBoton[2] = t;
        alBoton[2] = o;
        return this;
    }

    public Hoja setCancelable(boolean encanecible) {
        this.cancelable = encanecible;
        return this;
    }

    public Hoja setOnCancelListener(DialogInterface.OnCancelListener alCancel) {
        this.alCancelar = alCancel;
        return this;
    }

    public Hoja setOnDismissListener(DialogInterface.OnDismissListener alDespedir) {
        this.alCerrar = alDespedir;
        return this;
    }

    /**
     * Each call builds a new Ventana from the current field values.
     */
    public Ventana create() {
        return new Ventana(this);
    }

    /**
     * Returns the dialog so callers can reach getButton, setTitle or setView after it is shown.
     */
    public Ventana show() {
        Ventana a = create();
        a.show();
        return a;
    }

}

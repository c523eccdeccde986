package com.drasator.cmobd;

public final class R {
    private R() {}
    public static final class drawable {
        public static int fondo_ventana = 2130968577;
        public static int ic_borrar = 2130968578;
        public static int ic_notif = 2130968579;
        public static int logo_cm = 2130968580;
        public static int logo_cm_oscuro = 2130968581;
        public static int logo_google = 2130968582;
        public static int tab_actualizar = 2130968596;
        public static int tab_averias = 2130968597;
        public static int tab_camara = 2130968598;
        public static int tab_coche = 2130968599;
        public static int tab_config = 2130968600;
        public static int tab_datos = 2130968601;
        public static int tab_grafica = 2130968602;
        public static int tab_mas = 2130968603;
        public static int tab_menu = 2130968604;
        public static int tab_panel = 2130968605;
        public static int tab_salir = 2130968606;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }
    public static final class style {
        public static int BotonVentana = 2131427328;
        public static int Tema = 2131427329;
        public static int Ventana = 2131427335;
        private style() {}
    }
    public static final class xml {
        public static int red = 2131558400;
        private xml() {}
    }
}

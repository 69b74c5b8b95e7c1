package com.selnelor.app;

public final class R {
    private R(){}
    public static final class drawable { public static int app_logo_hd = 2130968576, chat_hero_hd = 2130968577, hdt_media_art = 2130968578, hdt_zombie = 2130968579, home_banner = 2130968580, home_hero_hd = 2130968581, ic_close_media = 2130968582, mockup_logo = 2130968583, more_footer_hd = 2130968584, podcast_hero_hd = 2130968597, radio_hero_hd = 2130968598; private drawable(){} }
    public static final class raw { public static int pedidos_abertos = 2131296256; private raw(){} }
    public static final class mipmap { public static int ic_launcher = 2131230720; private mipmap(){} }
    public static final class string { public static int app_name = 2131361792; private string(){} }
    public static final class style { public static int AppTheme = 2131427328; private style(){} }
}

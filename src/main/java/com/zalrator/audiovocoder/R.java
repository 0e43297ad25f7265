package com.zalrator.audiovocoder;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int about_icon = 2130837504;
        public static final int background = 2130837505;
        public static final int border_background = 2130837506;
        public static final int drop_shadow = 2130837507;
        public static final int help_icon = 2130837508;
        public static final int icon = 2130837509;
        public static final int icon_alien = 2130837510;
        public static final int icon_baby = 2130837511;
        public static final int icon_banshee = 2130837512;
        public static final int icon_barber = 2130837513;
        public static final int icon_bell = 2130837514;
        public static final int icon_bugdroid = 2130837515;
        public static final int icon_digeridoo = 2130837516;
        public static final int icon_fan = 2130837517;
        public static final int icon_fire = 2130837518;
        public static final int icon_gatling = 2130837519;
        public static final int icon_goat = 2130837520;
        public static final int icon_none = 2130837521;
        public static final int icon_organ = 2130837522;
        public static final int icon_sonic = 2130837523;
        public static final int icon_steering_wheel = 2130837524;
        public static final int icon_train = 2130837525;
        public static final int icon_turntable = 2130837526;
        public static final int mic_button = 2130837527;
        public static final int mic_button_disabled = 2130837528;
        public static final int mic_button_enabled = 2130837529;
        public static final int pause_button_disabled = 2130837530;
        public static final int pause_button_down = 2130837531;
        public static final int pause_button_up = 2130837532;
        public static final int play_button = 2130837533;
        public static final int play_button_down = 2130837534;
        public static final int play_button_off = 2130837535;
        public static final int play_button_up = 2130837536;
        public static final int record_button = 2130837537;
        public static final int record_button_disabled = 2130837538;
        public static final int record_button_down = 2130837539;
        public static final int record_button_up = 2130837540;
        public static final int record_radio_button = 2130837541;
        public static final int save_button = 2130837542;
        public static final int save_button_disabled = 2130837543;
        public static final int save_button_down = 2130837544;
        public static final int save_button_up = 2130837545;
        public static final int share_button_disabled = 2130837546;
        public static final int share_button_down = 2130837547;
        public static final int share_button_up = 2130837548;
        public static final int speaker_button = 2130837549;
        public static final int speaker_button_disabled = 2130837550;
        public static final int speaker_button_enabled = 2130837551;
        public static final int speedometer_bottom = 2130837552;
        public static final int speedometer_top = 2130837553;
        public static final int stop_button_disabled = 2130837554;
        public static final int stop_button_down = 2130837555;
        public static final int stop_button_up = 2130837556;
        public static final int unknown = 2130837557;
    }

    public static final class id {
        public static final int about_menu_id = 2131165211;
        public static final int about_text_id = 2131165184;
        public static final int about_text_id_bottom = 2131165186;
        public static final int about_text_id_middle_1 = 2131165185;
        public static final int ad_parent = 2131165198;
        public static final int audio_gridview = 2131165187;
        public static final int audio_selection_fragment = 2131165196;
        public static final int band_count_seeker = 2131165194;
        public static final int chronometer = 2131165207;
        public static final int filename_textview = 2131165208;
        public static final int flipper = 2131165203;
        public static final int gallery = 2131165199;
        public static final int help_menu_id = 2131165212;
        public static final int image = 2131165213;
        public static final int imageView1 = 2131165188;
        public static final int no_show_checkbox = 2131165195;
        public static final int play_pause_button = 2131165205;
        public static final int record_audio_fragment = 2131165197;
        public static final int record_radio_button = 2131165202;
        public static final int record_stop_button = 2131165204;
        public static final int replace_me_description = 2131165209;
        public static final int save_send_button = 2131165206;
        public static final int slow_fast_seeker = 2131165200;
        public static final int speaker_radio_button = 2131165201;
        public static final int textView = 2131165189;
        public static final int tut_play_button = 2131165191;
        public static final int tut_record_button = 2131165190;
        public static final int tut_save_button = 2131165193;
        public static final int tut_seek = 2131165192;
        public static final int wavform_id = 2131165210;
    }

    public static final class layout {
        public static final int about_layout = 2130903040;
        public static final int audio_grid_layout = 2130903041;
        public static final int gallery_item = 2130903042;
        public static final int howto_layout = 2130903043;
        public static final int main_layout = 2130903044;
        public static final int main_layout_unused = 2130903045;
        public static final int record_audio_layout = 2130903046;
        public static final int record_layout = 2130903047;
        public static final int tabhost = 2130903048;
    }

    public static final class menu {
        public static final int menu = 2131099648;
    }

    public static final class string {
        public static final int about = 2131034139;
        public static final int about_text_bottom = 2131034114;
        public static final int about_text_middle = 2131034113;
        public static final int about_text_top = 2131034112;
        public static final int ad_code = 2131034116;
        public static final int ad_free = 2131034118;
        public static final int amazon_version = 2131034119;
        public static final int analytics_code = 2131034117;
        public static final int app_name = 2131034115;
        public static final int could_not_load_carrier = 2131034134;
        public static final int could_not_play = 2131034125;
        public static final int could_not_playback = 2131034133;
        public static final int could_not_record = 2131034123;
        public static final int could_not_save = 2131034124;
        public static final int external_not_writable = 2131034144;
        public static final int file_not_saved = 2131034145;
        public static final int file_saved = 2131034146;
        public static final int gradient_color_1 = 2131034142;
        public static final int gradient_color_2 = 2131034143;
        public static final int help = 2131034140;
        public static final int no_external_media = 2131034131;
        public static final int no_recording = 2131034132;
        public static final int nothing_to_play = 2131034122;
        public static final int nothing_to_save = 2131034121;
        public static final int play_loop_ok_long = 2131034136;
        public static final int play_loop_ok_short = 2131034138;
        public static final int play_loop_warning_long = 2131034135;
        public static final int play_loop_warning_short = 2131034137;
        public static final int playback_failed = 2131034130;
        public static final int playback_finished = 2131034129;
        public static final int playing = 2131034120;
        public static final int recording_finished = 2131034127;
        public static final int recording_started = 2131034126;
        public static final int save_complete = 2131034128;
        public static final int where_to_save = 2131034141;
    }

    public static final class styleable {
        public static final int VocodeGallery_android_galleryItemBackground = 0;
        public static final int[] VocodeGallery = {16842828};
    }

    public static final class xml {
        public static final int wav_files = 2130968576;
    }
}

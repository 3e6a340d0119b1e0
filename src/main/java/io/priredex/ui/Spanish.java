/*
 * Translates English interface text into Spanish in two stages. A switch first looks for an exact
 * match on the whole string. If none matches, a few prefix and suffix rules handle text that
 * carries a number or count, rebuilding it around the Spanish wording. The class holds no state,
 * so calls can come from anywhere in any order.
 */
package io.priredex.ui;

/** English-to-Spanish dictionary keyed by the English text itself; text it
 * doesn't know comes back unchanged. */
final class Spanish {
    /**
     * Only the static method is used, so the class is never instantiated.
     */
    private Spanish() {}

    /**
     * Lookups are exact and case-sensitive, so "Sunset " and " Sunset " are separate keys, as are
     * "the home screen" and "Home Screen". Any change to the English text on the calling side must
     * be mirrored here character for character. A null argument throws NullPointerException,
     * because a switch on a String dereferences it.
     */
    static String text(String s) {
        // A String switch compares hash codes and then equals. Two identical case labels would not
        // compile, so each English key appears only once, and the order of the cases has no effect
        // on which one matches.
        switch (s) {
            case "Measuring the original home screen…": return "Midiendo la pantalla de inicio original…";
            case "All Apps": return "Todas las apps";
            case "Shelf": return "Estante";
            case "HDMI Inputs": return "Entradas HDMI";
            case "TV Settings": return "Ajustes del TV";
            // Keys with a leading or trailing space or comma are fragments that the caller joins
            // with other text. The spacing is carried into the Spanish so the joined sentence
            // still reads correctly.
            case "Home Screen, ": return "Pantalla de inicio, ";
            case "Searching…": return "Buscando…";
            case "No city with that name.": return "Ninguna ciudad con ese nombre.";
            case "Inputs": return "Entradas";
            case "Series": return "Serie";
            case "\u2190 \u2192 to move \u00b7 OK to drop \u00b7 Back to cancel": return "\u2190 \u2192 para mover \u00b7 OK para soltar \u00b7 Atr\u00e1s para cancelar";
            case "NOTICES": return "AVISOS";
            case "Android didn't accept the new home screen": return "Android no acept\u00f3 la nueva pantalla de inicio";
            case "Measuring Free My TV\u2026": return "Midiendo Free My TV\u2026";
            case "Home Settings": return "Ajustes de inicio";
            case "None yet.": return "Ninguno todav\u00eda.";
            case "OK or the arrows change the value.": return "OK o las flechas cambian el valor.";
            case "Free My TV's home screen ran into a problem.\nGoing back to the TV's original home screen\u2026": return "La pantalla de inicio de Free My TV tuvo un problema.\nVolviendo a la pantalla original del TV\u2026";
            case "Free My TV's home screen crashed 3 times in a row; I switched back to the original one.": return "La pantalla de inicio de Free My TV fall\u00f3 3 veces seguidas; volv\u00ed a la original.";
            case "Restoring the original home screen\u2026": return "Restaurando la pantalla de inicio original\u2026";
            case "Original mode: the factory home screen, screensaver and apps are back.": return "Modo original: se restauraron la pantalla de inicio, el protector y las apps de f\u00e1brica.";
            case "Switching takes a few seconds; the screen blinks while it measures.": return "El cambio tarda unos segundos; la pantalla parpadea durante las mediciones.";
            case "Couldn't check Free My TV: ": return "No se pudo comprobar Free My TV: ";
            // Only the bare word "On" matches here. Longer status text starting with "On · " falls
            // through to the prefix rule below the switch.
            case "On": return "Activado";
            case "Turned off what was missing: ": return "Desactiv\u00e9 lo que faltaba: ";
            case "The TV update turned back on ": return "La actualizaci\u00f3n del TV reactiv\u00f3 ";
            case "The TV was updated; Free My TV is still on.": return "El TV se actualiz\u00f3; Free My TV sigue activo.";
            case "Error: ": return "Error: ";
            case "Automatic": return "Autom\u00e1tico";
            case "the screensaver": return "el protector de pantalla";
            case "Search": return "Buscar";
            case "Netflix button": return "Bot\u00f3n Netflix";
            case "Sunrise ": return "Amanecer ";
            case "Couldn't search now: ": return "No se pudo buscar ahora: ";
            case "on the shelf, place ": return "en el estante, posici\u00f3n ";
            case "Language": return "Idioma";
            case "Disney and Globoplay: the TV itself controls those buttons.": return "Disney y Globoplay: el propio TV controla esos botones.";
            case "Type the city's name": return "Escribe el nombre de la ciudad";
            case "Weather widget": return "Widget del clima";
            case "Weather": return "Clima";
            case "Couldn't go back to the original: ": return "No se pudo volver al modo original: ";
            case "Turning apps back on (": return "Reactivando apps (";
            case ". High ": return ". M\u00e1xima ";
            case ". In use": return ". En uso";
            case "Connecting\u2026": return "Conectando\u2026";
            case "This product uses the TMDB API but is not endorsed or certified by TMDB.": return "Este producto usa la API de TMDB, sin respaldo ni certificaci\u00f3n de TMDB.";
            case ", selected": return ", seleccionado";
            case "Quotes widget": return "Widget de cotizaciones";
            case " Next hours: ": return " Pr\u00f3ximas horas: ";
            case "RECOMMENDATIONS": return "RECOMENDACIONES";
            case "No weather data right now.": return "No hay datos del clima ahora.";
            case "Nothing": return "Nada";
            case "Remote Buttons": return "Botones del control";
            case "Screensaver, preview": return "Protector de pantalla, vista previa";
            case "OK picks, Back cancels.": return "OK elige, Atr\u00e1s cancela.";
            case "COMPARISON": return "COMPARACI\u00d3N";
            case "Turning the apps back on\u2026": return "Reactivando las apps\u2026";
            case "Turning off apps (": return "Desactivando apps (";
            case " Sunset ": return " Atardecer ";
            case "Sunset ": return "Atardecer ";
            case "Your TV's home screen and screensaver": return "Pantalla de inicio y protector de pantalla del TV";
            case "Prime Video button": return "Bot\u00f3n Prime Video";
            case "Starting\u2026": return "Iniciando\u2026";
            case "Accept \u201cAllow USB debugging?\u201d on the TV (tick \u201cAlways allow\u201d).": return "Acepta \u201c\u00bfPermitir depuraci\u00f3n USB?\u201d en el TV (marca \u201cPermitir siempre\u201d).";
            case "YouTube button": return "Bot\u00f3n YouTube";
            case "Shortcuts": return "Accesos directos";
            case "Off": return "Desactivado";
            case "now": return "ahora";
            case " of ": return " de ";
            case "City": return "Ciudad";
            case "Dark": return "Oscuro";
            // " of 2" and " of 3" are separate whole keys. A caller passing the bare " of "
            // fragment gets the generic translation instead.
            case " of 2": return " de 2";
            case " of 3": return " de 3";
            case "Light": return "Claro";
            case "Not installed": return "No instalada";
            case "Theme": return "Tema";
            case "Couldn't open ": return "No se pudo abrir ";
            case "No TMDB key: add one with the Lightspeed phone app.": return "Sin clave de TMDB: a\u00f1\u00e1dela con la app Lightspeed del m\u00f3vil.";
            case "Home Screen": return "Pantalla de inicio";
            case "On the TV: tick \u201cAlways allow\u201d and press OK.": return "En el TV: marca \u201cPermitir siempre\u201d y presiona OK.";
            case "Couldn't turn on Free My TV: ": return "No se pudo activar Free My TV: ";
            case "Switching the home screen and screensaver\u2026": return "Cambiando la pantalla de inicio y el protector de pantalla\u2026";
            case " Sunrise ": return " Amanecer ";
            case "These are the TCL remote's buttons: on this TV, the buttons work as they always did.": return "Estos son los botones del control de TCL: en este TV, los botones funcionan como siempre.";
            case "YouTube, Prime Video and Google Play: the TV itself controls those buttons.": return "YouTube, Prime Video y Google Play: el propio TV controla esos botones.";
            case "No ads, with the new screensaver": return "Sin anuncios, con el nuevo protector de pantalla";
            case "prices from ": return "precios de ";
            case "no ads, with the new screensaver": return "sin anuncios, con el nuevo protector de pantalla";
            case "Home button": return "Bot\u00f3n Inicio";
            case "Fetching titles\u2026": return "Buscando t\u00edtulos\u2026";
            case "For You": return "Para ti";
            case "The TV's factory home screen": return "La pantalla de inicio de f\u00e1brica del TV";
            case "Home screen memory": return "Memoria de la pantalla de inicio";
            case "TCL Channel button": return "Bot\u00f3n TCL Channel";
            case "the original home screen": return "la pantalla de inicio original";
            case ", low ": return ", m\u00ednima ";
            case ", tab ": return ", pesta\u00f1a ";
            case "Preview": return "Ver ahora";
            case "24h change": return "variaci\u00f3n en 24 h";
            case "Original": return "Original";
            case "Free memory": return "Memoria libre";
            case "Settings": return "Ajustes";
            case "the TV's factory home screen": return "la pantalla de inicio de f\u00e1brica del TV";
            case "Screensaver": return "Protector de pantalla";
            case "not on the shelf": return "fuera del estante";
            case "Original mode, but I couldn't turn back on: ": return "Modo original, pero no se pudo reactivar: ";
            case "Live TV": return "TV en vivo";
            case "the home screen": return "la pantalla de inicio";
            case "Temperature": return "Temperatura";
            case "Cancel": return "Cancelar";
            case "Crypto": return "Cripto";
            case "Dollar": return "D\u00f3lar";
            // No exact key matched, so control falls through to the pattern rules below.
            default: break;
        }
        // The prefix "On · " is 5 characters long, so substring(5) keeps everything after it. For
        // example, "On · 12 titles from the TV's apps, 3 new ones every hour." becomes "Activas ·
        // 12 títulos de las apps del TV, 3 nuevos cada hora." If the tail differs from the
        // replaced phrase, only the prefix is translated and the rest stays in English.
        if (s.startsWith("On \u00b7 ")) return "Activas \u00b7 " + s.substring(5).replace(" titles from the TV's apps, 3 new ones every hour.", " t\u00edtulos de las apps del TV, 3 nuevos cada hora.");
        // The English prefix is exactly 51 characters, which is why substring(51) starts at the
        // count. For example, "…screensaver, 7 apps turned off." becomes "Free My TV está activo:
        // nueva pantalla de inicio y protector, 7 apps desactivadas." Changing the prefix text
        // means recounting that offset.
        if (s.startsWith("Free My TV is on: new home screen and screensaver, ")) return "Free My TV est\u00e1 activo: nueva pantalla de inicio y protector, " + s.substring(51).replace(" apps turned off.", " apps desactivadas.");
        // Keeps the unit: "5 min ago" becomes "hace 5 min", "2 h ago" becomes "hace 2 h".
        if (s.endsWith(" min ago")) return "hace " + s.substring(0, s.length() - 4);
        // Cutting the last 4 characters removes " ago" and leaves the number with its unit. For
        // example, "2 h ago" has length 7, so substring(0, 3) gives "2 h".
        if (s.endsWith(" h ago")) return "hace " + s.substring(0, s.length() - 4);
        // Unlike minutes and hours, the unit here is replaced as well. Cutting 9 characters
        // removes " days ago", so "3 days ago" becomes "hace 3 días".
        if (s.endsWith(" days ago")) return "hace " + s.substring(0, s.length() - 9) + " días";
        // This is reached only when no exact key and no pattern matched, and the argument comes
        // back as it was passed.
        return s;
    }
}

/*
 * Translates English UI text into German with a single static lookup that keeps no state. Whole
 * strings and sentence fragments are matched exactly by a string switch. Messages that carry a
 * number or a count are rebuilt in the default branch by testing a fixed prefix or suffix and
 * translating the rest. Any text with no match is returned unchanged, so callers can pass every
 * string through without checking first.
 */
package io.priredex.ui;

/** German translations of the UI's strings; strings without one come back unchanged. */
final class German {
    /**
     * A null argument throws a NullPointerException, because a switch on a String calls hashCode
     * on it. An empty or unknown string passes every test in the default branch and comes back as
     * it was.
     */
    static String text(String english) {
        // Matching is exact and case-sensitive, and it includes leading and trailing spaces and
        // punctuation. For that reason "Sunset " and " Sunset ", and "No ads, with the new
        // screensaver" and "no ads, with the new screensaver", are separate keys. A fragment only
        // matches if it is passed with exactly the same spacing.
        switch (english) {
            case "Your TV's home screen and screensaver": return "Startbildschirm und Bildschirmschoner des Fernsehers";
            case "Nothing": return "Nichts";
            case "Starting…": return "Wird gestartet…";
            // The key ends in an opening parenthesis and its translation keeps it. The count and
            // the closing parenthesis are not part of this key.
            case "Turning off apps (": return "Apps werden ausgeschaltet (";
            case "Turning apps back on (": return "Apps werden wieder eingeschaltet (";
            case "Turning the apps back on…": return "Die Apps werden wieder eingeschaltet…";
            case "Restoring the original home screen…": return "Der ursprüngliche Startbildschirm wird wiederhergestellt…";
            case "Switching the home screen and screensaver…":
                return "Startbildschirm und Bildschirmschoner werden gewechselt…";
            case "Couldn't open ": return "Konnte nicht öffnen: ";
            case "Turned off what was missing: ":
                return "Ausgeschaltet, was noch fehlte: ";
            case "Couldn't turn on Free My TV: ": return "Free My TV ließ sich nicht einschalten: ";
            case "Original mode, but I couldn't turn back on: ":
                return "Originalmodus, aber das ließ sich nicht wieder einschalten: ";
            case "Couldn't go back to the original: ":
                return "Zurück zum Original ging nicht: ";
            case ". In use": return ". Aktiv";
            case "Original mode: the factory home screen, screensaver and apps are back.":
                return "Originalmodus: Startbildschirm, Bildschirmschoner und Apps ab Werk sind zurück.";
            // The key starts in lowercase, and its translation starts in lowercase too, so both
            // read as the rest of a sentence and not as a sentence of their own.
            case "the TV's first setup saved the Wi-Fi, and turning it off would erase those networks. In Settings → Network & Internet, forget the network and connect again (networks out of range don't show there: Claude Code can remove them from your computer), then try once more.":
                return "die Ersteinrichtung des Fernsehers hat das WLAN gespeichert, und sie auszuschalten würde diese Netzwerke löschen. Unter Einstellungen → Netzwerk und Internet das Netzwerk entfernen und neu verbinden (Netzwerke außer Reichweite erscheinen dort nicht: Claude Code entfernt sie vom Computer aus), dann noch einmal versuchen.";
            case "This product uses the TMDB API but is not endorsed or certified by TMDB.":
                return "Nutzt die TMDB-API, ohne Billigung oder Zertifizierung durch TMDB.";
            case "Connecting…": return "Verbindung wird hergestellt…";
            case "The TV update turned back on ":
                return "Das TV-Update hat wieder eingeschaltet: ";
            case "Measuring the original home screen…": return "Der ursprüngliche Startbildschirm wird gemessen…";
            case "Measuring Free My TV…": return "Free My TV wird gemessen…";
            case "The TV was updated; Free My TV is still on.":
                return "Der Fernseher wurde aktualisiert; Free My TV ist weiter aktiv.";
            case "Not installed": return "Nicht installiert";
            case "No TMDB key: add one with the Lightspeed phone app.":
                return "Kein TMDB-Schlüssel: mit der Lightspeed-App auf dem Handy hinzufügen.";
            case "Android didn't accept the new home screen":
                return "Android hat den neuen Startbildschirm nicht angenommen";
            case "Free My TV's home screen ran into a problem.\nGoing back to the TV's original home screen…":
                return "Der Startbildschirm von Free My TV hatte ein Problem.\nZurück zum ursprünglichen Startbildschirm…";
            case "The TV's factory home screen": return "Der Startbildschirm ab Werk";

            case "HDMI Inputs": return "HDMI-Eingänge";
            case "Shortcuts": return "Verknüpfungen";
            case "NOTICES": return "HINWEISE";
            case "Settings": return "Einstellungen";
            case "Theme": return "Design";
            case "Remote Buttons": return "Fernbedienungstasten";
            case "Home Screen": return "Startbildschirm";
            case "Screensaver": return "Bildschirmschoner";
            case "No ads, with the new screensaver": return "Ohne Werbung, mit dem neuen Bildschirmschoner";
            case "Automatic": return "Automatisch";
            case "Dark": return "Dunkel";
            case "Light": return "Hell";
            case "Inputs": return "Eingänge";
            // The key keeps its leading comma and trailing space so the translated piece can be
            // joined to its neighbours without any spacing being added or lost.
            case ", position ": return ", Position ";
            case "the screensaver": return "den Bildschirmschoner";
            case "No city with that name.": return "Keine Stadt mit diesem Namen.";
            case "Search": return "Suchen";
            case "Series": return "Serie";
            case "Netflix button": return "Netflix-Taste";
            case "Sunrise ": return "Sonnenaufgang ";
            case "Couldn't search now: ": return "Suche gerade nicht möglich: ";
            case "None yet.": return "Noch keine.";
            case "on the shelf, place ": return "in der Leiste, Platz ";
            case "Language": return "Sprache";
            case "Disney and Globoplay: the TV itself controls those buttons.":
                return "Disney und Globoplay: Diese Tasten steuert der Fernseher selbst.";
            case "Couldn't check Free My TV: ": return "Free My TV ließ sich nicht prüfen: ";
            case "Home Screen, ": return "Startbildschirm, ";
            case "Type the city's name": return "Namen der Stadt eingeben";
            case "← → to move · OK to drop · Back to cancel":
                return "← → verschieben · OK ablegen · Zurück abbrechen";
            case "Weather widget": return "Wetter-Widget";
            case "Weather": return "Wetter";
            case "Moving ": return "Verschiebe ";
            case "Switching takes a few seconds; the screen blinks while it measures.":
                return "Der Wechsel dauert ein paar Sekunden; beim Messen flackert der Bildschirm.";
            case ". High ": return ". Höchstwert ";
            case ", selected": return ", ausgewählt";
            case "TV Settings": return "TV-Einstellungen";
            case "Quotes widget": return "Kurs-Widget";
            case " Next hours: ": return " Nächste Stunden: ";
            case "RECOMMENDATIONS": return "EMPFEHLUNGEN";
            case "No weather data right now.": return "Gerade keine Wetterdaten.";
            case "Free My TV's home screen crashed 3 times in a row; I switched back to the original one.":
                return "Der Startbildschirm von Free My TV ist 3-mal hintereinander abgestürzt; der ursprüngliche ist wieder aktiv.";
            case "Screensaver, preview": return "Bildschirmschoner, Vorschau";
            case "OK picks, Back cancels.": return "OK wählt aus, Zurück bricht ab.";
            case "COMPARISON": return "VERGLEICH";
            case " Sunset ": return " Sonnenuntergang ";
            case "Sunset ": return "Sonnenuntergang ";
            case "Prime Video button": return "Prime-Video-Taste";
            case "Accept “Allow USB debugging?” on the TV (tick “Always allow”).":
                return "Am Fernseher „USB-Debugging zulassen?“ bestätigen („Immer zulassen“ ankreuzen).";
            case "YouTube button": return "YouTube-Taste";
            case "On": return "An";
            case "Off": return "Aus";
            case "now": return "jetzt";
            case " of ": return " von ";
            case "City": return "Stadt";
            // " of 2" and " of 3" are separate keys from " of ", so a string that matches either
            // one never falls back to the general " of " translation.
            case " of 2": return " von 2";
            case " of 3": return " von 3";
            case "Shelf": return "Leiste";
            case "Error: ": return "Fehler: ";
            case "Home Settings": return "Start-Einstellungen";
            case "On the TV: tick “Always allow” and press OK.":
                return "Am Fernseher: „Immer zulassen“ ankreuzen und OK drücken.";
            case " Sunrise ": return " Sonnenaufgang ";
            case "These are the TCL remote's buttons: on this TV, the buttons work as they always did.":
                return "Das sind die Tasten der TCL-Fernbedienung: Auf diesem Fernseher funktionieren sie wie immer.";
            case "YouTube, Prime Video and Google Play: the TV itself controls those buttons.":
                return "YouTube, Prime Video und Google Play: Diese Tasten steuert der Fernseher selbst.";
            case "prices from ": return "Kurse von ";
            case "no ads, with the new screensaver": return "ohne Werbung, mit dem neuen Bildschirmschoner";
            case "Home button": return "Home-Taste";
            case "Fetching titles…": return "Titel werden geladen…";
            case "For You": return "Für dich";
            case "Home screen memory": return "Speicher des Startbildschirms";
            case "TCL Channel button": return "TCL-Channel-Taste";
            case "the original home screen": return "den ursprünglichen Startbildschirm";
            case "Searching…": return "Suche…";
            case ", low ": return ", Tiefstwert ";
            case ", tab ": return ", Tab ";
            case "Preview": return "Ansehen";
            case "24h change": return "Änderung in 24 h";
            case "Original": return "Original";
            case "Free memory": return "Freier Speicher";
            case "OK or the arrows change the value.": return "OK oder die Pfeiltasten ändern den Wert.";
            case "the TV's factory home screen": return "der Startbildschirm ab Werk";
            case "not on the shelf": return "nicht in der Leiste";
            case "All Apps": return "Alle Apps";
            case "Live TV": return "Live-TV";
            case "the home screen": return "den Startbildschirm";
            case "Temperature": return "Temperatur";
            case "Cancel": return "Abbrechen";
            case "Crypto": return "Krypto";
            case "Dollar": return "Dollar";
            // The default branch tests each template in turn, and the first one that matches
            // returns. A string that begins with "On · " and also ends in " min ago" therefore
            // takes only the prefix branch.
            default:
                // The prefix is 51 characters long, so substring(51) keeps only the tail. For
                // example, "…screensaver, 12 apps turned off." becomes "…Bildschirmschoner, 12
                // Apps ausgeschaltet." If the tail lacks " apps turned off.", that part stays in
                // English.
                if (english.startsWith("Free My TV is on: new home screen and screensaver, "))
                    return "Free My TV ist an: neuer Startbildschirm und Bildschirmschoner, "
                            + english.substring(51).replace(" apps turned off.", " Apps ausgeschaltet.");
                // "On · " is 5 characters long, so substring(5) keeps the count and the sentence
                // after it. For example, "On · 40 titles from the TV's apps, 3 new ones every
                // hour." becomes "An · 40 Titel aus den Apps des Fernsehers, 3 neue pro Stunde."
                if (english.startsWith("On · "))
                    return "An · " + english.substring(5)
                            .replace(" titles from the TV's apps, 3 new ones every hour.",
                            " Titel aus den Apps des Fernsehers, 3 neue pro Stunde.");
                // The prefix is 26 characters long, so substring(26) begins at the limit. For
                // example, "OK adds or removes (up to 8). ← → change the order." becomes "OK fügt
                // hinzu oder entfernt (bis zu 8). ← → ändern die Reihenfolge."
                if (english.startsWith("OK adds or removes (up to "))
                    return "OK fügt hinzu oder entfernt (bis zu " + english.substring(26)
                            .replace("). ← → change the order.", "). ← → ändern die Reihenfolge.");
                // German puts "vor" in front of the amount, so the 8-character suffix is cut off
                // and the number is moved. For example, "5 min ago" becomes "vor 5 Min.".
                if (english.endsWith(" min ago"))
                    return "vor " + english.substring(0, english.length() - 8) + " Min.";
                // This cuts off the 6-character suffix, so "3 h ago" becomes "vor 3 Std.".
                // Whatever comes before the suffix is kept as it is, whether or not it is a
                // number.
                if (english.endsWith(" h ago"))
                    return "vor " + english.substring(0, english.length() - 6) + " Std.";
                // This cuts off the 9-character suffix, so "2 days ago" becomes "vor 2 Tagen". The
                // plural is used for every count, including 1.
                if (english.endsWith(" days ago"))
                    return "vor " + english.substring(0, english.length() - 9) + " Tagen";
                // This returns the same String object that was passed in. Code that compares the
                // result with the argument can use that to tell that no translation exists.
                return english;
        }
    }
    /**
     * The private constructor means the class cannot be instantiated, so text() is only ever
     * reached as a static call.
     */
    private German() {
    }
}

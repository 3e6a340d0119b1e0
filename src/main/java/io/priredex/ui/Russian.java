/*
 * Translates English interface strings into Russian. A switch first looks for an exact match.
 * Strings with a variable part (error prefixes, counts, relative times) fall through to pattern
 * checks that translate the fixed part and keep the variable part. Day counts get Russian plural
 * agreement through count, and any string matching nothing is returned unchanged.
 */
package io.priredex.ui;

/** Russian UI text. */
final class Russian {
    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private Russian() {}

    /** Russian plural agreement: picks the one, few or many form for a count. */
    static String count(long n, String one, String few, String many) {
        // Only the last two digits decide the form. Java's % keeps the sign of the dividend (-21 %
        // 100 is -21), so abs brings negative counts into the 0–99 range used below.
        long tail = Math.abs(n % 100);
        String form;
        // 11 to 14 always take the many form even though their last digit is 1–4, so 112 gives
        // tail 12 and "112 дней", not the one or few form.
        if (tail >= 11 && tail <= 14) {
            form = many;
        } else {
            long last = tail % 10;
            // Traced: 21 gives last 1 and the one form, 23 gives 3 and the few form, 25 or 0 give
            // the many form.
            form = last == 1 ? one : (last >= 2 && last <= 4) ? few : many;
        }
        // The original n is printed, sign included, followed by a single space and the chosen
        // word.
        return n + " " + form;
    }

    /**
     * Returns the Russian for a known English string, otherwise tries the pattern rules after the
     * switch, otherwise returns the input. A null argument makes the string switch throw
     * NullPointerException.
     */
    static String text(String text) {
        switch (text) {
            case "Free memory": return "Свободная память";
            case "Home screen memory": return "Память главного экрана";
            case "": return text;

            // Keys must match exactly, character for character, including embedded newlines, the
            // single ellipsis character and trailing spaces or punctuation.
            case "Free My TV's home screen ran into a problem.\nGoing back to the TV's original home screen…": return "Ошибка главного экрана Free My TV.\nВозвращаемся к заводскому главному экрану…";
            case "Free My TV's home screen crashed 3 times in a row; I switched back to the original one.": return "Главный экран Free My TV аварийно завершился 3 раза подряд; восстановлен заводской главный экран.";

            case "the screensaver": return "заставка";

            // Fragments with leading or trailing spaces and commas are pieces that callers
            // concatenate, so their spacing is part of the key and is kept in the Russian.
            case "on the shelf, place ": return "в избранном, позиция ";
            case ", position ": return ", место ";
            case "not on the shelf": return "не в избранном";
            case ", tab ": return ", вкладка ";
            case ", selected": return ", выбрано";

            case "Moving ": return "Перемещение: ";
            case "OK adds or removes \u00b7 \u2190 \u2192 change the order": return "OK — добавить или убрать · ← → — изменить порядок";
            case "\u2190 \u2192 to move \u00b7 OK to drop \u00b7 Back to cancel": return "← → — переместить · OK — оставить · Назад — отмена";

            case "TV Settings": return "Настройки ТВ";
            case "THIS AFTERNOON": return "СЕГОДНЯ ДНЁМ";
            case "TONIGHT": return "СЕГОДНЯ ВЕЧЕРОМ";
            case "THIS MORNING": return "ЭТИМ УТРОМ";
            case "RECOMMENDATIONS": return "РЕКОМЕНДАЦИИ";
            case "NOTICES": return "УВЕДОМЛЕНИЯ";
            case "COMPARISON": return "СРАВНЕНИЕ";

            case "Search": return "Найти";
            case "Live TV": return "Телеканалы";
            case "Inputs": return "Входы";
            case "All Apps": return "Приложения";
            case "Explore": return "Обзор";
            case "Shelf": return "Избранные приложения";

            case "TCL Channel button": return "Кнопка TCL Channel";
            case "HDMI Inputs": return "Входы HDMI";
            case "Sci-Fi & Fantasy": return "Фантастика и фэнтези";
            case "Action & Adventure": return "Боевик и приключения";
            case "War & Politics": return "Война и политика";
            case "Kids": return "Для детей";
            case "News": return "Новости";
            case "Soap": return "Мыльная опера";
            case "Talk": return "Ток-шоу";
            case "Netflix button": return "Кнопка Netflix";
            case "Prime Video button": return "Кнопка Prime Video";
            case "Disney and Globoplay: the TV itself controls those buttons.": return "Кнопками Disney и Globoplay управляет сам телевизор.";
            case "YouTube, Prime Video and Google Play: the TV itself controls those buttons.": return "Кнопками YouTube, Prime Video и Google Play управляет сам телевизор.";
            case "These are the TCL remote's buttons: on this TV, the buttons work as they always did.": return "Это кнопки пульта TCL: на этом телевизоре они работают как прежде.";
            case "YouTube button": return "Кнопка YouTube";
            case "Home button": return "Кнопка «Домой»";
            case "Remote Buttons": return "Кнопки пульта";

            case "Shortcuts": return "Ярлыки";
            case "Movies": return "Фильмы";
            case "Series": return "Сериал";
            case "Shows": return "Сериалы";
            case "Settings": return "Настройки";
            case "Preview": return "Предпросмотр";
            case "Home Screen": return "Главный экран";
            case "Home Screen, ": return "Главный экран, ";
            case "Screensaver": return "Заставка";
            case "Screensaver, preview": return "Заставка, предпросмотр";

            case "Type the city's name": return "Введите название города";
            case "Couldn't search now: ": return "Не удалось выполнить поиск: ";
            case "No city with that name.": return "Город с таким названием не найден.";
            case "Crypto": return "Криптовалюты";
            case "Cancel": return "Отмена";
            case "Searching…": return "Поиск…";
            case "prices from ": return "котировки за ";
            case "Connecting…": return "Подключение…";
            case "Starting…": return "Запуск…";
            case "Partly Cloudy": return "Переменная облачность";
            case "24h change": return "изменение за 24 ч";
            case "City": return "Город";
            case "Language": return "Язык";
            case "Automatic": return "Автоматически";
            case "Temperature": return "Температура";
            // These spaced forms and the unspaced "Sunrise " and "Sunset " further down are
            // separate keys, each keeping its own surrounding spaces.
            case " Sunrise ": return " Восход ";
            case " Sunset ": return " Закат ";
            case "Dollar": return "Доллар";
            case "Weather": return "Погода";
            case "Sunrise ": return "Восход ";
            case "Sunset ": return "Закат ";
            case ". High ": return ". Максимум ";
            case ", low ": return ", минимум ";
            case "now": return "сейчас";
            case "Weather widget": return "Виджет погоды";
            case "Quotes widget": return "Виджет котировок";
            case "The TV's factory home screen": return "Заводской главный экран телевизора";
            case "the TV's factory home screen": return "заводской главный экран телевизора";
            case "Original": return "Заводской";
            case "Original mode: the factory home screen, screensaver and apps are back.": return "Заводской режим: восстановлены главный экран, заставка и приложения.";
            case "Original mode, but I couldn't turn back on: ": return "Заводской режим, но не удалось включить: ";
            case "Turning apps back on (": return "Включение приложений (";
            case "Restoring the original home screen…": return "Восстановление заводского главного экрана…";
            case "Turning the apps back on…": return "Включение приложений…";
            case "Turned off what was missing: ": return "Дополнительно отключены: ";
            case "No ads, with the new screensaver": return "Без рекламы, с новой заставкой";
            case "no ads, with the new screensaver": return "без рекламы, с новой заставкой";
            case "This product uses the TMDB API but is not endorsed or certified by TMDB.": return "Продукт использует API TMDB, но не одобрен и не сертифицирован TMDB.";
            case "No TMDB key: add one with the Lightspeed phone app.": return "Нет ключа TMDB: добавьте его в приложении Lightspeed на телефоне.";
            case "Fetching titles…": return "Загрузка рекомендаций…";
            case "For You": return "Для вас";
            case "Your TV's home screen and screensaver": return "Главный экран и заставка телевизора";
            case "Thunderstorms": return "Гроза";
            case "Drizzle": return "Морось";
            case "Rain": return "Дождь";
            case "Heavy Rain": return "Сильный дождь";
            case "Snow": return "Снег";
            case "Clear": return "Ясно";
            case "Mostly Clear": return "Малооблачно";
            // Two English keys map to the same Russian word, so the translation is not reversible.
            case "Mostly Sunny": return "Малооблачно";
            case "Cloudy": return "Облачно";
            case "Fog": return "Туман";
            case "Light": return "Светлая";
            case "Dark": return "Тёмная";
            case "Theme": return "Тема";
            case "OK picks, Back cancels.": return "OK — выбрать, «Назад» — отменить.";
            case "OK or the arrows change the value.": return "Нажмите OK или стрелки, чтобы изменить значение.";
            case "None yet.": return "Пока нет.";
            case "Nothing": return "Ничего";
            case "On": return "Вкл.";
            case "Off": return "Выкл.";
            // " of 2" and " of 3" also have exact entries, and the bare " of " serves as a
            // fragment for other totals.
            case " of ": return " из ";
            case " of 2": return " из 2";
            case " of 3": return " из 3";
            case "Not installed": return "Не установлено";
            case ". In use": return ". Используется";
            case "Error: ": return "Ошибка: ";
            case "debugging is off on the TV (port 5555 closed)": return "отладка на телевизоре выключена (порт 5555 закрыт)";
            case "debugging permission wasn't accepted on the TV": return "на телевизоре не разрешена отладка";
            case "the TV asked for TLS (wireless debugging); use USB debugging": return "телевизор запросил TLS (беспроводная отладка); используйте отладку по USB";
            case "the TV rejected the app's key": return "телевизор отклонил ключ приложения";
            case "the TV's ADB didn't respond": return "ADB телевизора не ответил";
            case "ADB refused the command": return "ADB отклонил команду";
            case "ADB message too large": return "слишком большое сообщение ADB";
            case "invalid ADB message": return "некорректное сообщение ADB";
            case "unexpected reply from ADB": return "неожиданный ответ ADB";
            case "Android didn't accept the new home screen": return "Android не принял новый главный экран";

            // Only the bare prefix matches here; longer strings starting with it reach the titles
            // pattern after the switch.
            case "On \u00b7 ": return "В избранном · ";

            case "No weather data right now.": return "Сейчас нет данных о погоде.";
            case " Next hours: ": return " Ближайшие часы: ";

            case "The TV update turned back on ": return "После обновления телевизора снова включены: ";

            case "the original home screen": return "заводской главный экран";
            case "Couldn't go back to the original: ": return "Не удалось восстановить заводской режим: ";

            case "Switching takes a few seconds; the screen blinks while it measures.": return "Переключение занимает несколько секунд; во время замеров экран мигает.";
            case "Home Settings": return "Главный экран";
            case "the home screen": return "главный экран";
            // These two entries, with the ones for going back to the original and for original
            // mode, are also the prefixes tried after the switch, and each pattern match
            // translates its prefix through these cases.
            case "Couldn't check Free My TV: ": return "Не удалось проверить Free My TV: ";
            case "Couldn't turn on Free My TV: ": return "Не удалось включить Free My TV: ";

            case "Measuring the original home screen…": return "Замер заводского главного экрана…";
            case "Measuring Free My TV…": return "Замер Free My TV…";
            case "Switching the home screen and screensaver…": return "Переключение главного экрана и заставки…";

            case "The TV was updated; Free My TV is still on.": return "Телевизор обновлён; Free My TV по-прежнему включён.";
            case "Couldn't open TV Settings": return "Не удалось открыть настройки телевизора";
            case "Couldn't open ": return "Не удалось открыть ";
            case "On the TV: tick \u201cAlways allow\u201d and press OK.": return "На телевизоре отметьте «Всегда разрешать» и нажмите OK.";
            case "Accept “Allow USB debugging?” on the TV (tick “Always allow”).": return "На телевизоре разрешите отладку по USB и отметьте «Всегда разрешать».";
            case "Turning off apps (": return "Отключение приложений (";
            case "the TV's first setup saved the Wi-Fi, and turning it off would erase those networks. In Settings \u2192 Network & Internet, forget the network and connect again (networks out of range don't show there: Claude Code can remove them from your computer), then try once more.": return "Сети Wi-Fi сохранены приложением первоначальной настройки телевизора. Его отключение удалит эти сети. В разделе «Настройки → Сеть и Интернет» забудьте сеть и подключитесь заново, затем повторите попытку. Недоступные сети там не отображаются: Claude Code может удалить их с компьютера.";

            // Any key not listed leaves the switch and goes on to the pattern checks.
            default: break;
        }

        // A message made of one of these prefixes plus a reason is split, and both halves are
        // translated by recursion. For example "Couldn't turn on Free My TV: ADB refused the
        // command" becomes "Не удалось включить Free My TV: ADB отклонил команду". A reason with
        // no entry stays in English. Recursion ends because each call gets a strictly shorter
        // string.
        String[] failed = {"Couldn't check Free My TV: ", "Couldn't turn on Free My TV: ", "Couldn't go back to the original: ", "Original mode, but I couldn't turn back on: "};
        for (String prefix : failed) {
            if (text.startsWith(prefix)) {
                return text(prefix) + text(text.substring(prefix.length()));
            }
        }
        // The text between prefix and suffix is copied as is, so "OK adds or removes (up to 8). ←
        // → change the order." becomes "… (до 8). ← → — изменить порядок.".
        String maxPrefix = "OK adds or removes (up to ", maxSuffix = "). \u2190 \u2192 change the order.";
        if (text.startsWith(maxPrefix) && text.endsWith(maxSuffix)) {
            return "OK \u2014 добавить или убрать (до " + text.substring(maxPrefix.length(), text.length() - maxSuffix.length()) + "). \u2190 \u2192 \u2014 изменить порядок.";
        }
        String activatedPrefix = "Free My TV is on: new home screen and screensaver, ";
        // 17 is the length of " apps turned off.", so the substring is the count between prefix
        // and suffix. For example "…, 12 apps turned off." gives "отключено приложений: 12.".
        if (text.startsWith(activatedPrefix) && text.endsWith(" apps turned off.")) {
            return "Free My TV включён: новый главный экран и заставка; отключено приложений: " + text.substring(activatedPrefix.length(), text.length() - 17) + ".";
        }
        // 5 is the length of "On · " and 50 the length of the titles suffix, so "On · 40 titles
        // from the TV's apps, 3 new ones every hour." yields "40" as the middle part.
        if (text.startsWith("On \u00b7 ") && text.endsWith(" titles from the TV's apps, 3 new ones every hour.")) {
            return "Вкл. · Рекомендаций из приложений телевизора: " + text.substring(5, text.length() - 50) + "; 3 новых каждый час.";
        }
        String minutesSuffix = " min ago";
        // Minutes and hours use the abbreviations "мин" and "ч", which need no plural agreement,
        // so the number is copied through unparsed.
        if (text.endsWith(minutesSuffix)) {
            return text.substring(0, text.length() - minutesSuffix.length()) + " мин назад";
        }
        String hoursSuffix = " h ago";
        if (text.endsWith(hoursSuffix)) {
            return text.substring(0, text.length() - hoursSuffix.length()) + " ч назад";
        }
        String daysSuffix = " days ago";
        // Days need plural agreement, so the number is parsed and passed to count. "22 days ago"
        // gives "22 дня назад" and "5 days ago" gives "5 дней назад".
        if (text.endsWith(daysSuffix)) {
            try {
                long days = Long.parseLong(text.substring(0, text.length() - daysSuffix.length()));
                return count(days, "день", "дня", "дней") + " назад";
            } catch (NumberFormatException ignored) {
                // If the part before the suffix is not a whole number, the whole string comes back
                // in English.
                return text;
            }
        }

        // Text matching no case and no pattern is shown untranslated.
        return text;
    }
}

/*
 * Resolves an international phone number string to the ordinal of a Countries.Country constant by
 * matching its leading digits against calling-code tables. getCountryIndex rejects numbers without
 * a leading plus and strips formatting characters. It then tries five-, four-, three-, two- and
 * one-digit prefixes in that order, returning at the first table hit. Each table method parses its
 * substring as an int and switches on it. An unknown code or a non-numeric substring gives null,
 * so a miss drops the search to the next shorter prefix. The class holds no state beyond its log
 * tag, and each lookup is logged through Log2.
 */
package com.selnevan.ello.activation;

import com.selnevan.ello.activation.Countries.Country;
import com.selnevan.ello.activation.Log2;

/**
 * Maps the leading digits of an international phone number to a country.
 */

public class CountryCodeFinder {

    /**
     * Tag passed as the first argument of each Log2 call in this class, so the info and error
     * lines from the lookups can be filtered together.
     */
    private static final String LOG_TAG = "SmartChat:CountryCodeFinder";

    /**
     * Returns a copy of the number with each '+', space, '-', '(' and ')' removed wherever it
     * occurs, keeping every other character in order; for example "+1 (242) 555-0100" becomes
     * "12425550100". Characters such as '.' or '/' are kept, so they later reach Integer.parseInt
     * and make the prefix that contains them fail to parse.
     */
    private static String stripFormatting(String phoneNumber){
        // Starts empty, so a number made only of formatting characters, such as "+", yields an
        // empty string, which getCountryIndex then rejects through its length checks and answers
        // with -1.
        String formatPhoneNumber= "";
        // remove formatting characters(+, space, hyphen, parentheses) from the string phone number
        for (int i=0; i<phoneNumber.length(); i++){
            // A character is copied only when it differs from all five formatting characters; the
            // '+' test removes the leading plus that getCountryIndex requires as well as any later
            // plus signs.
            if (phoneNumber.charAt(i) != '+' && phoneNumber.charAt(i) != ' '
                    && phoneNumber.charAt(i) != '-'
                    && phoneNumber.charAt(i) != '(' && phoneNumber.charAt(i) != ')')
                formatPhoneNumber = formatPhoneNumber + phoneNumber.charAt(i);
        }
        return formatPhoneNumber;
    }


    /**
     * Five digit calling codes converted to country enum
     */
    public static Country getFiveDigitCountryCode(String countryCodeSubString) {
        // Logs the candidate prefix before parsing, so rejected and unparseable prefixes both
        // leave a trace.
        Log2.i(LOG_TAG,"getFiveDigitCountryCode: "+countryCodeSubString);
        try {
            // The substring is the first five stripped characters; if any of them is not a digit,
            // parseInt throws and the catch below turns the miss into a null result rather than an
            // error for the caller.
            int countryCode = Integer.parseInt(countryCodeSubString);
            // These codes extend shorter codes; for example 35818 begins with Finland's 358, which
            // is why getCountryIndex consults this table first: "+358 18 123" strips to
            // "35818123", and the prefix 35818 returns ALAND_ISLANDS before the three-digit table
            // is reached.
            switch (countryCode) {
                case 35818: return Country.ALAND_ISLANDS;
                case 88213: return Country.EMSAT;
                case 88216: return Country.THURAYA;
                case 99534: return Country.SOUTH_OSSETIA;
                default:
                    break;
            }
        } catch (NumberFormatException e) {
            Log2.e(LOG_TAG, "NumberFormatException :" + e.getMessage());
        }

        // Null means no five-digit code matched and tells getCountryIndex to try the four-digit
        // table; because each case has exactly five digits, a prefix with a leading zero such as
        // "01234" parses to 1234 and cannot match.
        return null;
    }

    /**
     * Four digit calling codes converted to country enum
     */
    public static Country getFourDigitCountryCode(String countryCodeSubString) {
        // Called with the first four stripped characters once the five-digit lookup has missed or
        // was skipped for length.
        Log2.i(LOG_TAG,"getFourDigitCountryCode: "+countryCodeSubString);
        try {
            int countryCode = Integer.parseInt(countryCodeSubString);
            // Most of these codes start with 1, the code mapped to UNITED_STATES in the
            // single-digit table, so they have to be tried before it: "+1 876 555 0100" strips to
            // "18765550100", 18765 misses, and 1876 returns JAMAICA here instead of falling
            // through to 1. Others refine shorter codes the same way, such as 4779 before Norway's
            // 47 or 5399 before Cuba's 53.
            switch (countryCode) {
                case 1242: return Country.BAHAMAS;
                case 1246: return Country.BARBADOS;
                case 1264: return Country.ANGUILLA;

                case 1268: return Country.ANTIGUA_AND_BARBUDA;

                case 1284: return Country.BRITISH_VIRGIN_ISLANDS;
                case 1340: return Country.US_VIRGIN_ISLANDS;
                case 1345: return Country.CAYMAN_ISLANDS;
                case 1441: return Country.BERMUDA;
                case 1473: return Country.GRENADA;

                case 1649: return Country.TURKS_AND_CAICOS_ISLANDS;
                case 1664: return Country.MONTSERRAT;
                case 1670: return Country.NORTHERN_MARIANA_ISLANDS;
                case 1671: return Country.GUAM;
                case 1684: return Country.AMERICAN_SAMOA;
                case 1721: return Country.SINT_MAARTEN_NETHERLANDS;
                case 1758: return Country.SAINT_LUCIA;
                case 1767: return Country.DOMINICA;
                case 1784: return Country.SAINT_VINCENT_AND_THE_GRENADINES;
                case 1787: return Country.PUERTO_RICO;
                case 1808: return Country.MIDWAY_ISLAND_USA;
                case 1809: return Country.DOMINICAN_REPUBLIC;

                case 1868: return Country.TRINIDAD_AND_TOBAGO;
                case 1869: return Country.NEVIS;
                case 1876: return Country.JAMAICA;
                case 2908: return Country.TRISTAN_DA_CUNHA;
                case 5997: return Country.BONAIRE;
                case 5999: return Country.CURACAO;
                case 5993: return Country.CARIBBEAN_NETHERLANDS;
                case 5994: return Country.SABA;
                case 4779: return Country.SVALBARD;
                case 5399: return Country.GUANTANAMO_BAY_CUBA;
                case 7840: return Country.ABKHAZIA;
                case 8810: return Country.ICO_GLOBAL;
                case 8812: return Country.ELLIPSO;
                case 8816: return Country.IRIDIUM;
                case 8818: return Country.GLOBALSTAR;

                default:
                    break;
            }
        } catch (NumberFormatException e) {
            // Parse failures are logged and swallowed, so the caller sees the same null as for an
            // unknown code.
            Log2.e(LOG_TAG, "NumberFormatException :" + e.getMessage());
        }

        // Null sends getCountryIndex on to the three-digit table.
        return null;
    }

    /**
     * Returns the ordinal of the matched Country, or -1 when the number lacks a leading '+' or no
     * prefix matches. Because the result is an ordinal, reordering the Country enum changes the
     * index returned for the same number. The prefix tests run longest first so that a longer code
     * wins over a shorter code it begins with.
     */
    public static int getCountryIndex(String phoneNumber) {
        // all phone numbers starts from +
        if (!phoneNumber.startsWith("+")) {
            // invalid phone number
            return -1;
        }

        // From here the string has no plus sign, so each substring below starts at the first digit
        // of the calling code.
        String countryCodeWithoutPlus = stripFormatting(phoneNumber);
        Log2.i(LOG_TAG, "countryCodeWithoutPlus : " + countryCodeWithoutPlus);

        // try the longest country codes first
        if (countryCodeWithoutPlus.length() > 6) {
            // The five-digit table is consulted only when the stripped number has more than six
            // characters, that is, at least two characters follow the code; each shorter step
            // keeps the same margin of code length plus two.
            Country countryIndex = getFiveDigitCountryCode(countryCodeWithoutPlus.substring(0, 5));
            Log2.i(LOG_TAG, "5 countryIndex : " + countryIndex);
            // The ordinal of the found constant is the index handed back to the caller.
            if (countryIndex != null)
                return countryIndex.ordinal();
        }

        // Reached when the number is too short for a five-digit code or that lookup returned null;
        // "+1 242 555 0100" strips to "12425550100", 12425 misses above, and 1242 returns BAHAMAS
        // here.
        if (countryCodeWithoutPlus.length() > 5) {
            Country countryIndex = getFourDigitCountryCode(countryCodeWithoutPlus.substring(0, 4));
            Log2.i(LOG_TAG, "4 countryIndex : " + countryIndex);
            if (countryIndex != null)
                return countryIndex.ordinal();
        }

        // Needs at least five characters. For "+44 20 7946 0000", stripped to "442079460000", the
        // prefixes 44207, 4420 and 442 all miss, so the answer comes from the two-digit step
        // below.
        if (countryCodeWithoutPlus.length() > 4) {
            Country countryIndex = getThreeDigitCountryCode(countryCodeWithoutPlus.substring(0, 3));
            Log2.i(LOG_TAG, "3 countryIndex : " + countryIndex);
            if (countryIndex != null)
                return countryIndex.ordinal();
        }

        // A short number still matches here once it has four characters: "+4420" strips to "4420",
        // skips the three longer steps on length, and "44" returns UNITED_KINGDOM. Unparseable
        // prefixes also fall through: "+44.207946" keeps the dot, so "44.20", "44.2" and "44."
        // fail to parse and "44" matches here.
        if (countryCodeWithoutPlus.length() > 3) {
            Country countryIndex = getTwoDigitCountryCode(countryCodeWithoutPlus.substring(0, 2));
            Log2.i(LOG_TAG, "2 countryIndex : " + countryIndex);
            if (countryIndex != null)
                return countryIndex.ordinal();

        }

        // The single-digit step is last because codes 1 and 7 begin several longer codes; it runs
        // once at least three characters are present, so "+442" tries only "4" and ends with -1.
        if (countryCodeWithoutPlus.length() > 2) {
            Country countryIndex = getSingleDigitCountryCode(countryCodeWithoutPlus.substring(0, 1));
            Log2.i(LOG_TAG, "1 countryIndex : " + countryIndex);
            if (countryIndex != null)
                return countryIndex.ordinal();
        }

        // country code matching fails return -1
        return -1;
    }

    /**
     * Maps the first stripped character to UNITED_STATES for 1 or RUSSIA for 7, and to null for
     * any other digit or a non-digit character.
     */
    public static Country getSingleDigitCountryCode(String countryCodeSubString) {
        Log2.i(LOG_TAG,"getSingleDigitCountryCode: "+countryCodeSubString);
        try {
            int countryCode = Integer.parseInt(countryCodeSubString);
            switch (countryCode) {
                case 1: return Country.UNITED_STATES;
                // Kazakhstan's 76 and Abkhazia's 7840 are matched by the longer tables before this
                // case is reached, so 7 here covers the remaining numbers that start with 7.
                case 7: return Country.RUSSIA;

                default:
                    break;
            }
        } catch (NumberFormatException e) {
            Log2.e(LOG_TAG, "NumberFormatException :" + e.getMessage());
        }

        return null;
    }

    /**
     * Looks up the first three stripped characters once the four- and five-digit lookups have
     * missed, returning null for an unknown or non-numeric prefix.
     */
    public static Country getThreeDigitCountryCode(String countryCodeSubString) {
        Log2.i(LOG_TAG,"getThreeDigitCountryCode: "+countryCodeSubString);

        try {
            // A leading zero shrinks the parsed value, e.g. "020" parses to 20, which is not a
            // case here since each case has three digits, so that prefix misses and the search
            // moves on.
            int countryCode = Integer.parseInt(countryCodeSubString);

            switch (countryCode) {
                case 211: return Country.SOUTH_SUDAN;
                case 212: return Country.MOROCCO;
                case 213: return Country.ALGERIA;
                case 216: return Country.TUNISIA;
                case 218: return Country.LIBYA;
                case 220: return Country.GAMBIA;
                case 221: return Country.SENEGAL;
                case 222: return Country.MAURITANIA;
                case 223: return Country.MALI;
                case 224: return Country.GUINEA;
                case 225: return Country.COTE_D_IVOIRE;
                case 226: return Country.BURKINA_FASO;

                case 227: return Country.NIGER;
                case 228: return Country.TOGO;
                case 229: return Country.BENIN;
                case 230: return Country.MAURITIUS;
                case 231: return Country.LIBERIA;
                case 232: return Country.SIERRA_LEONE;
                case 233: return Country.GHANA;
                case 234: return Country.NIGERIA;
                case 235: return Country.CHAD;
                case 236: return Country.CENTRAL_AFRICAN_REPUBLIC;
                case 237: return Country.CAMEROON;
                case 238: return Country.CAPE_VERDE;
                case 239: return Country.SAO_TOME_AND_PRINCIPE;

                case 240: return Country.EQUATORIAL_GUINEA;
                case 241: return Country.GABON;
                case 242: return Country.CONGO;
                case 243: return Country.CONGO_DEMOCRATIC_REPUBLIC_OF_THE_ZAIRE;
                case 244: return Country.ANGOLA;
                case 245: return Country.GUINEA_BISSAU;
                case 246: return Country.BRITISH_INDIAN_OCEAN_TERRITORY;
                case 247: return Country.ASCENSION;
                case 248: return Country.SEYCHELLES;
                case 249: return Country.SUDAN;
                case 250: return Country.RWANDA;
                case 251: return Country.ETHIOPIA;
                case 252: return Country.SOMALIA;
                case 253: return Country.DJIBOUTI;
                case 254: return Country.KENYA;
                case 255: return Country.TANZANIA;
                case 256: return Country.UGANDA;

                case 257: return Country.BURUNDI;
                case 258: return Country.MOZAMBIQUE;
                case 260: return Country.ZAMBIA;
                case 261: return Country.MADAGASCAR;
                case 262: return Country.MAYOTTE;
                case 264: return Country.NAMIBIA;
                case 265: return Country.MALAWI;
                case 266: return Country.LESOTHO;
                case 267: return Country.BOTSWANA;
                case 263: return Country.ZIMBABWE;
                case 269: return Country.COMOROS;
                // 290 is also the start of 2908, which the four-digit table returns as
                // TRISTAN_DA_CUNHA before this case can be reached.
                case 290: return Country.SAINT_HELENA;
                case 291: return Country.ERITREA;
                case 297: return Country.ARUBA;
                case 298: return Country.FAROE_ISLANDS;
                case 299: return Country.GREENLAND;
                case 350: return Country.GIBRALTAR;
                case 351: return Country.PORTUGAL;
                case 352: return Country.LUXEMBOURG;
                case 353: return Country.IRELAND;
                case 354: return Country.ICELAND;
                case 355: return Country.ALBANIA;
                case 356: return Country.MALTA;
                case 357: return Country.CYPRUS;
                case 358: return Country.FINLAND;
                case 359: return Country.BULGARIA;

                case 370: return Country.LITHUANIA;
                case 371: return Country.LATVIA;
                case 372: return Country.ESTONIA;
                case 373: return Country.MOLDOVA;
                case 374: return Country.ARMENIA;
                case 375: return Country.BELARUS;
                case 376: return Country.ANDORRA;
                case 377: return Country.MONACO;
                case 378: return Country.SAN_MARINO;
                case 379: return Country.VATICAN_CITY_STATE;
                case 380: return Country.UKRAINE;
                case 381: return Country.SERBIA;
                case 382: return Country.MONTENEGRO;
                case 385: return Country.CROATIA;
                case 386: return Country.SLOVENIA;
                case 387: return Country.BOSNIA_AND_HERZEGOVINA;
                case 389: return Country.MACEDONIA;
                case 420: return Country.CZECH_REPUBLIC;
                case 421: return Country.SLOVAKIA;
                case 423: return Country.LIECHTENSTEIN;
                case 500: return Country.FALKLAND_ISLANDS;
                case 501: return Country.BELIZE;
                case 502: return Country.GUATEMALA;
                case 503: return Country.EL_SALVADOR;
                case 504: return Country.HONDURAS;
                case 505: return Country.NICARAGUA;
                case 506: return Country.COSTA_RICA;
                case 507: return Country.PANAMA;
                case 508: return Country.SAINT_PIERRE_AND_MIQUELON;
                case 509: return Country.HAITI;
                case 590: return Country.SAINT_MARTIN_FRANCE;
                case 591: return Country.BOLIVIA;
                case 592: return Country.GUYANA;
                case 593: return Country.ECUADOR;
                case 594: return Country.FRENCH_GUIANA;
                case 595: return Country.PARAGUAY;
                case 596: return Country.FRENCH_ANTILLES;
                case 597: return Country.SURINAME;
                case 598: return Country.URUGUAY;
                case 670: return Country.EAST_TIMOR;
                case 672: return Country.AUSTRALIAN_EXTERNAL_TERRITORIES;
                case 673: return Country.BRUNEI_DARUSSALAM;
                case 674: return Country.NAURU;
                case 675: return Country.PAPUA_NEW_GUINEA;
                case 676: return Country.TONGA;
                case 677: return Country.SOLOMON_ISLANDS;
                case 678: return Country.VANUATU;
                case 679: return Country.FIJI;
                case 680: return Country.PALAU;
                case 681: return Country.WALLIS_AND_FUTUNA;
                case 682: return Country.COOK_ISLANDS;
                case 683: return Country.NIUE;
                case 685: return Country.SAMOA;
                case 686: return Country.KIRIBATI;
                case 687: return Country.NEW_CALEDONIA;
                case 688: return Country.TUVALU;
                case 689: return Country.FRENCH_POLYNESIA;
                case 690: return Country.TOKELAU;
                case 691: return Country.MICRONESIA_FEDERATED_STATES_OF;
                case 692: return Country.MARSHALL_ISLANDS;
                case 800: return Country.INTERNATIONAL_FREEPHONE_SERVICE;
                case 808: return Country.INTERNATIONAL_SHARED_COST_SERVICE_ISCS;
                case 850: return Country.KOREA_NORTH;
                case 852: return Country.HONG_KONG;
                case 853: return Country.MACAU;
                case 855: return Country.CAMBODIA;
                case 856: return Country.LAOS;
                case 870: return Country.INMARSAT_SNAC;
                case 878: return Country.UNIVERSAL_PERSONAL_TELECOMMUNICATIONS_UPT;
                case 880: return Country.BANGLADESH;
                case 881: return Country.GLOBAL;
                case 886: return Country.TAIWAN;
                case 960: return Country.MALDIVES;
                case 961: return Country.LEBANON;
                case 962: return Country.JORDAN;
                case 963: return Country.SYRIA;
                case 964: return Country.IRAQ;
                case 965: return Country.KUWAIT;
                case 966: return Country.SAUDI_ARABIA;
                case 967: return Country.YEMEN;
                case 968: return Country.OMAN;

                case 970: return Country.PALESTINIAN_TERRITORIES;
                case 971: return Country.UNITED_ARAB_EMIRATES;
                case 972: return Country.ISRAEL;
                case 973: return Country.BAHRAIN;
                case 974: return Country.QATAR;
                case 975: return Country.BHUTAN;
                case 976: return Country.MONGOLIA;
                case 977: return Country.NEPAL;
                case 992: return Country.TAJIKISTAN;
                case 993: return Country.TURKMENISTAN;
                case 994: return Country.AZERBAIJAN;
                case 995: return Country.GEORGIA;
                case 996: return Country.KYRGYZSTAN;
                case 998: return Country.UZBEKISTAN;

                default:
                    break;
            }
        } catch (NumberFormatException e) {
            Log2.e(LOG_TAG, "NumberFormatException :" + e.getMessage());
        }
        // Null moves getCountryIndex on to the two-digit step.
        return null;
    }

    /**
     * Looks up the first two stripped characters; in getCountryIndex it is reached after the
     * longer lookups have missed or were skipped for length.
     */
    public static Country getTwoDigitCountryCode(String countryCodeSubString) {
        Log2.i(LOG_TAG, "getTwoDigitCountryCode: "+countryCodeSubString);

        try {
            // Sign characters were stripped earlier, so this parse succeeds only when both
            // characters are digits; a letter or dot throws and is caught below.
            int countryCode = Integer.parseInt(countryCodeSubString);
            switch (countryCode) {
                case 20: return Country.EGYPT;
                case 27: return Country.SOUTH_AFRICA;
                case 30: return Country.GREECE;
                case 31: return Country.NETHERLANDS;
                case 32: return Country.BELGIUM;
                case 33: return Country.FRANCE;
                case 34: return Country.SPAIN;
                case 36: return Country.HUNGARY;
                case 39: return Country.ITALY;

                case 40: return Country.ROMANIA;
                case 41: return Country.SWITZERLAND;
                case 43: return Country.AUSTRIA;
                case 44: return Country.UNITED_KINGDOM;
                case 45: return Country.DENMARK;
                case 46: return Country.SWEDEN;
                case 47: return Country.NORWAY;
                case 48: return Country.POLAND;
                case 49: return Country.GERMANY;
                case 51: return Country.PERU;
                case 52: return Country.MEXICO;
                case 53: return Country.CUBA;
                case 54: return Country.ARGENTINA;
                case 55: return Country.BRAZIL;
                case 56: return Country.CHILE;
                case 57: return Country.COLOMBIA;
                case 58: return Country.VENEZUELA;

                case 60: return Country.MALAYSIA;
                case 61: return Country.AUSTRALIA;
                case 62: return Country.INDONESIA;
                case 63: return Country.PHILIPPINES;
                case 64: return Country.NEW_ZEALAND;
                case 65: return Country.SINGAPORE;
                case 66: return Country.THAILAND;

                // 76 is checked before the single-digit code 7, so numbers beginning "+7 6"
                // resolve to KAZAKHSTAN rather than RUSSIA.
                case 76: return Country.KAZAKHSTAN;

                case 81: return Country.JAPAN;
                case 82: return Country.KOREA_SOUTH;
                case 84: return Country.VIETNAM;
                case 86: return Country.CHINA;

                case 90: return Country.TURKEY;
                case 91: return Country.INDIA;
                case 92: return Country.PAKISTAN;
                case 93: return Country.AFGHANISTAN;
                case 94: return Country.SRI_LANKA;
                case 95: return Country.BURMA;
                case 98: return Country.IRAN;

                default:
                    break;
            }
        } catch (NumberFormatException e) {
            Log2.e(LOG_TAG, "NumberFormatException :" + e.getMessage());
        }

        // A null here leaves the single-digit table as the last lookup before getCountryIndex
        // returns -1.
        return null;
    }

}

/*
 * Replaces the aircon data in the shared MasterStore with hard-coded JSON documents.
 * loadDemoSystem picks one of three documents from its two flags, and loadDemoZoneSystem uses a
 * fourth that has aircons but no myLights section. Both take the MasterStore.class lock and then
 * run the same steps: set guiState, set a fixed ipAddress, empty the aircon map, clear
 * delayingUpdate, pass the text to updateFromJson, overwrite a few fields in the parsed result,
 * and call AirconHelper.ensureSelectedAircon. The overwrites come after the parse, so nothing the
 * parse stores in those fields can replace them.
 */
package com.renrilin.advantage.lights;

import android.content.Context;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.aircon.AirconHelper;
import com.renrilin.advantage.model.MasterStore;

/**
 * Has only static members, so there is no instance to create or keep, and the loaders share state
 * only through MasterStore. Each loader empties the aircon map before parsing. Calling
 * loadDemoSystem with one set of flags and then with another therefore leaves only the second
 * document's aircons; after a switch from the four-aircon demo to a one-aircon demo, for example,
 * only ac1 remains. These methods do not clear the myLights data, so what survives a switch there
 * depends on updateFromJson.
 */
public class DemoSystemLoader {
    /**
     * Default document for loadDemoSystem when neither flag is set. It has one aircon, ac1, whose
     * noOfZones of 8 matches its zones z01 to z08, and every zone carries a measuredTemp. Zones
     * z01, z03, z05 and z08 have type 1 and the rest have type 0. ac1's myZone of 3 names z03, one
     * of the type-1 zones. The system part has noOfAircons 1 and a mid equal to ac1's uid. The
     * whitespace mixes runs of spaces with escaped newlines, which makes no difference to a JSON
     * parser.
     */
    private static final String DEMO_1AC_JSON = "{  \"aircons\": {    \"ac1\": {      \"info\": {        \"activationCodeStatus\": \"noCode\",        \"airconErrorCode\": \"\",        \"cbFWRevMajor\": 7,        \"cbFWRevMinor\": 8,        \"constant1\": 1,        \"constant2\": 2,        \"constant3\": 0,        \"countDownToOff\": 0,        \"countDownToOn\": 0,        \"fan\": \"high\",        \"filterCleanStatus\": 0,        \"freshAirStatus\": \"none\",        \"mode\": \"heat\",        \"myZone\": 3,        \"name\": \"SuperDuper\",        \"noOfConstants\": 2,        \"noOfZones\": 8,        \"rfSysID\": 16,        \"setTemp\": 24.0,        \"state\": \"on\",        \"uid\": \"001ec0d38259\",        \"unitType\": 20,        \"order\": 0      },      \"zones\": {        \"z01\": {          \"error\": 0,          \"maxDamper\": 100,          \"measuredTemp\": 20.0,          \"minDamper\": 0,          \"motion\": 0,          \"motionConfig\": 0,          \"name\": \"Lounge\",          \"number\": 1,          \"rssi\": 0,          \"setTemp\": 25.0,          \"state\": \"open\",          \"type\": 1,          \"value\": 20        },        \"z02\": {          \"error\": 0,          \"maxDamper\": 100,          \"measuredTemp\": 22.0,          \"minDamper\": 0,          \"motion\": 0,          \"motionConfig\": 0,          \"name\": \"Kitchen\",          \"number\": 2,          \"rssi\": 0,          \"setTemp\": 24.0,          \"state\": \"open\",          \"type\": 0,          \"value\": 100        },        \"z03\": {          \"error\": 0,          \"maxDamper\": 100,          \"measuredTemp\": 22.0,          \"minDamper\": 0,          \"motion\": 1,          \"motionConfig\": 0,          \"name\": \"Theatre\",          \"number\": 3,          \"rssi\": 0,          \"setTemp\": 20.0,          \"state\": \"open\",          \"type\": 1,          \"value\": 5        },        \"z04\": {          \"error\": 0,          \"maxDamper\": 100,          \"measuredTemp\": 20.0,          \"minDamper\": 0,          \"motion\": 0,          \"motionConfig\": 0,          \"name\": \"Master Bed\",          \"number\": 4,          \"rssi\": 0,          \"setTemp\": 20.0,          \"state\": \"close\",          \"type\": 0,          \"value\": 100        },        \"z05\": {          \"error\": 0,          \"maxDamper\": 100,          \"measuredTemp\": 21.0,          \"minDamper\": 0,          \"motion\": 5,          \"motionConfig\": 0,          \"name\": \"Bed 1\",          \"number\": 5,          \"rssi\": 0,          \"setTemp\": 22.0,          \"state\": \"open\",          \"type\": 1,          \"value\": 40        },        \"z06\": {          \"error\": 0,          \"maxDamper\": 100,          \"measuredTemp\": 20.0,          \"minDamper\": 0,          \"motion\": 0,          \"motionConfig\": 0,          \"name\": \"Bed 2\",          \"number\": 6,          \"rssi\": 0,          \"setTemp\": 18.0,          \"state\": \"open\",          \"type\": 0,          \"value\": 100        },        \"z07\": {          \"error\": 0,          \"maxDamper\": 100,          \"measuredTemp\": 22.0,          \"minDamper\": 0,          \"motion\": 0,          \"motionConfig\": 0,          \"name\": \"Bed 3\",          \"number\": 7,          \"rssi\": 0,          \"setTemp\": 26.0,          \"state\": \"open\",          \"type\": 0,          \"value\": 100        },        \"z08\": {          \"error\": 0,          \"maxDamper\": 100,          \"measuredTemp\": 22.0,          \"minDamper\": 0,          \"motion\": 0,          \"motionConfig\": 0,          \"name\": \"Bathroom\",          \"number\": 8,          \"rssi\": 0,          \"setTemp\": 23.0,          \"state\": \"open\",          \"type\": 1,          \"value\": 40        }      }    }  },  \"snapshots\": {},  \"myLights\": {    \"alarms\": {},    \"alarmsOrder\": [],    \"groups\": {      \"g0\": {        \"id\": \"g0\",        \"lightsOrder\": [\"b700001\", \"b700002\", \"b700003\", \"1d01001\", \"2001001\", \"2001002\", \"2001003\"],        \"name\": \"Living\",        \"state\": \"on\"      },      \"g4ea84\": {        \"id\": \"g4ea84\",        \"lightsOrder\": [\"b700006\"],        \"name\": \"Garage\",        \"state\": \"off\"      },      \"g8cd93\": {        \"id\": \"g8cd93\",        \"lightsOrder\": [\"1e01004\"],        \"name\": \"Outdoor\",        \"state\": \"off\"      },      \"g8faf1\": {        \"id\": \"g8faf1\",        \"lightsOrder\": [\"2501005\", \"1e01003\", \"1d01002\", \"2501006\", \"2501003\", \"1e01002\", \"1e01001\"],        \"name\": \"Bedrooms\",        \"state\": \"on\"      }    },    \"groupsOrder\": [\"g0\", \"g4ea84\", \"g8cd93\", \"g8faf1\"],    \"lights\": {      \"1d01001\": {        \"id\": \"1d01001\",        \"name\": \"Open Area\",        \"state\": \"off\",        \"value\": 50      },      \"1d01002\": {        \"id\": \"1d01002\",        \"name\": \"Master\",        \"state\": \"off\",        \"value\": 10      },      \"1e01001\": {        \"id\": \"1e01001\",        \"name\": \"Study\",        \"state\": \"off\",        \"value\": 40      },      \"1e01002\": {        \"id\": \"1e01002\",        \"name\": \"Utility\",        \"state\": \"off\",        \"value\": 100      },      \"1e01003\": {        \"id\": \"1e01003\",        \"name\": \"Corridor\",        \"state\": \"on\",        \"value\": 10      },      \"1e01004\": {        \"id\": \"1e01004\",        \"name\": \"Patio\",        \"state\": \"off\",        \"value\": 40      },      \"2001001\": {        \"id\": \"2001001\",        \"name\": \"Dining\",        \"relay\": true,        \"state\": \"off\"      },      \"2001002\": {        \"id\": \"2001002\",        \"name\": \"Kitchen Sink\",        \"relay\": true,        \"state\": \"off\"      },      \"2001003\": {        \"id\": \"2001003\",        \"name\": \"Kitchen Main\",        \"state\": \"off\",        \"value\": 100      },      \"2501003\": {        \"id\": \"2501003\",        \"name\": \"Toilet\",        \"state\": \"off\",        \"value\": 100      },      \"2501005\": {        \"id\": \"2501005\",        \"name\": \"Bath Fan\",        \"relay\": true,        \"state\": \"off\"      },      \"2501006\": {        \"id\": \"2501006\",        \"name\": \"Bathroom\",        \"state\": \"off\",        \"value\": 90      },      \"b700001\": {        \"id\": \"b700001\",        \"name\": \"Lounge\",        \"state\": \"off\",        \"value\": 60      },      \"b700002\": {        \"id\": \"b700002\",        \"name\": \"Entryway\",        \"state\": \"on\",        \"value\": 60      },      \"b700003\": {        \"id\": \"b700003\",        \"name\": \"Lounge\",        \"relay\": true,        \"state\": \"off\"      },      \"b700006\": {        \"id\": \"b700006\",        \"name\": \"Garage\",        \"state\": \"off\",        \"value\": 100      }    },    \"scenes\": {      \"s4\": {        \"activeDays\": 127,        \"id\": \"s4\",        \"lights\": {          \"1e01003\": {            \"id\": \"1e01003\",            \"state\": \"on\",            \"value\": 10          }        },        \"name\": \"Sunset\",        \"startTime\": 1127,        \"timerEnabled\": true      }    },    \"scenesOrder\": [],    \"system\": {      \"lastUsedLightId\": \"\",      \"numberClicks\": 0,      \"sunsetTime\": \"06:47 PM\"    }  },  \"system\": {\n    \"dealerPhoneNumber\": \"\",\n    \"hasAircons\": true,\n    \"hasLights\": true,\n    \"logoPIN\": \"\",\n    \"mid\": \"001ec0d38259\",\n    \"myAppRev\": \"15.400\",\n    \"name\": \"DemoSystem\",\n    \"needsUpdate\": false,\n    \"sysType\": \"MyAir5\",\n    \"noOfAircons\": 1,\n    \"noOfSnapshots\": 0,\n    \"rid\": \"RID_PLACEHOLDER_2\",\n    \"showMeasuredTemp\": false, \n    \"tspIp\": \"192.168.1.3\", \n    \"tspModel\": \"TSP Demo\"\n  }\n}\n";

    /**
     * Picks the document from two flags, checked in order: isDemo4Aircons first, then
     * isDemo1Aircon, otherwise the constant. Traced: (true, false) and (true, true) give the
     * four-aircon text, (false, true) gives the one-aircon variant, and (false, false) keeps
     * DEMO_1AC_JSON. The choice is made before the lock is taken, because it touches only a local
     * variable and literals; the lock then covers every write to MasterStore. context is not read
     * here, only passed through to updateFromJson.
     */
    public static void loadDemoSystem(Context context, boolean isDemo4Aircons, boolean isDemo1Aircon) {
        // Serves as the default for the (false, false) case, so that case needs no branch. The
        // myLights content in this constant matches the content in both branch strings below. It
        // has sixteen lights keyed by id, and each light appears in exactly one group's
        // lightsOrder (7 + 1 + 1 + 7 = 16). Four lights have relay true and no value field. Two
        // lights share the name Lounge, so ids, not names, tell lights apart. Any edit to the demo
        // lights has to be made in all three copies to keep the demos alike.
        String json = DEMO_1AC_JSON;
        // Tested before isDemo1Aircon, so isDemo1Aircon has no effect when this flag is true. In
        // the shared myLights data, groupsOrder lists all four group ids. A group's state is on
        // exactly when at least one of its lights is on: g0 through b700002 and g8faf1 through
        // 1e01003, while g4ea84 and g8cd93 hold only lights that are off. The one scene, s4, lists
        // 1e01003 with state on and value 10, the values that light already has. alarms is empty,
        // and alarmsOrder and scenesOrder are empty arrays.
        if (isDemo4Aircons) {
            // Holds four aircons, ac1 to ac4, each with a noOfZones that matches its zone count
            // (6, 6, 6 and 8, so 26 zones in all), plus a system block with noOfAircons 4 and a
            // mid equal to ac1's uid. Unlike the one-aircon texts, measuredTemp appears only on
            // zones whose type is not 0, such as ac1's z01, z03 and z05. Each nonzero myZone
            // (ac1's 1, ac3's 2) names such a zone. ac1 is the only aircon that is off and has a
            // nonzero countDownToOn. ac1's z01 name ends in a surrogate-pair escape, so one
            // character there takes two chars of the Java string.
            json = "{\n" +
                    "  \"aircons\": {\n" +
                    "    \"ac1\": {\n" +
                    "      \"info\": {\n" +
                    "        \"activationCodeStatus\": \"noCode\",\n" +
                    "        \"airconErrorCode\": \"\",\n" +
                    "        \"cbFWRevMajor\": 8,\n" +
                    "        \"cbFWRevMinor\": 20,\n" +
                    "        \"cbType\": 1,\n" +
                    "        \"constant1\": 1,\n" +
                    "        \"constant2\": 2,\n" +
                    "        \"constant3\": 0,\n" +
                    "        \"countDownToOff\": 0,\n" +
                    "        \"countDownToOn\": 109,\n" +
                    "        \"fan\": \"medium\",\n" +
                    "        \"filterCleanStatus\": 0,\n" +
                    "        \"freshAirStatus\": \"none\",\n" +
                    "        \"mode\": \"cool\",\n" +
                    "        \"myZone\": 1,\n" +
                    "        \"name\": \"Downstairs\",\n" +
                    "        \"noOfConstants\": 2,\n" +
                    "        \"noOfZones\": 6,\n" +
                    "        \"rfSysID\": 9,\n" +
                    "        \"setTemp\": 26.0,\n" +
                    "        \"state\": \"off\",\n" +
                    "        \"uid\": \"52001\",\n" +
                    "        \"unitType\": 17,\n" +
                    "        \"order\": 0\n" +
                    "      },\n" +
                    "      \"zones\": {\n" +
                    "        \"z01\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 20.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Lounge \uD83D\uDE10\",\n" +
                    "          \"number\": 1,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 1,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z02\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Kitchen\",\n" +
                    "          \"number\": 2,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"close\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z03\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 21.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 1,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Theatre Room\",\n" +
                    "          \"number\": 3,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 2,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z04\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Pantry\",\n" +
                    "          \"number\": 4,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z05\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 20.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 2,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"TV Room\",\n" +
                    "          \"number\": 5,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"close\",\n" +
                    "          \"type\": 2,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z06\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Dining Room\",\n" +
                    "          \"number\": 6,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"close\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        }\n" +
                    "      }\n" +
                    "    },\n" +
                    "    \"ac2\": {\n" +
                    "      \"info\": {\n" +
                    "        \"activationCodeStatus\": \"noCode\",\n" +
                    "        \"airconErrorCode\": \"\",\n" +
                    "        \"cbFWRevMajor\": 8,\n" +
                    "        \"cbFWRevMinor\": 20,\n" +
                    "        \"cbType\": 1,\n" +
                    "        \"constant1\": 1,\n" +
                    "        \"constant2\": 2,\n" +
                    "        \"constant3\": 0,\n" +
                    "        \"countDownToOff\": 0,\n" +
                    "        \"countDownToOn\": 0,\n" +
                    "        \"fan\": \"high\",\n" +
                    "        \"filterCleanStatus\": 0,\n" +
                    "        \"freshAirStatus\": \"none\",\n" +
                    "        \"mode\": \"vent\",\n" +
                    "        \"myZone\": 0,\n" +
                    "        \"name\": \"Upstairs\",\n" +
                    "        \"noOfConstants\": 2,\n" +
                    "        \"noOfZones\": 6,\n" +
                    "        \"rfSysID\": 16,\n" +
                    "        \"setTemp\": 24.0,\n" +
                    "        \"state\": \"on\",\n" +
                    "        \"uid\": \"55001\",\n" +
                    "        \"unitType\": 25,\n" +
                    "        \"order\": 0\n" +
                    "      },\n" +
                    "      \"zones\": {\n" +
                    "        \"z01\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Open Area\",\n" +
                    "          \"number\": 1,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 10\n" +
                    "        },\n" +
                    "        \"z02\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 20.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Master Bed\",\n" +
                    "          \"number\": 2,\n" +
                    "          \"rssi\": 103,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 1,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z03\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Bed 1\",\n" +
                    "          \"number\": 3,\n" +
                    "          \"rssi\": 106,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z04\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Bed 2\",\n" +
                    "          \"number\": 4,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 10\n" +
                    "        },\n" +
                    "        \"z05\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Bed 4\",\n" +
                    "          \"number\": 5,\n" +
                    "          \"rssi\": 107,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z06\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Bathroom\",\n" +
                    "          \"number\": 6,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 10\n" +
                    "        }\n" +
                    "      }\n" +
                    "    },\n" +
                    "    \"ac3\": {\n" +
                    "      \"info\": {\n" +
                    "        \"activationCodeStatus\": \"noCode\",\n" +
                    "        \"airconErrorCode\": \"\",\n" +
                    "        \"cbFWRevMajor\": 8,\n" +
                    "        \"cbFWRevMinor\": 20,\n" +
                    "        \"cbType\": 1,\n" +
                    "        \"constant1\": 1,\n" +
                    "        \"constant2\": 2,\n" +
                    "        \"constant3\": 0,\n" +
                    "        \"countDownToOff\": 0,\n" +
                    "        \"countDownToOn\": 0,\n" +
                    "        \"fan\": \"high\",\n" +
                    "        \"filterCleanStatus\": 0,\n" +
                    "        \"freshAirStatus\": \"none\",\n" +
                    "        \"mode\": \"cool\",\n" +
                    "        \"myZone\": 2,\n" +
                    "        \"name\": \"Granny Flat\",\n" +
                    "        \"noOfConstants\": 2,\n" +
                    "        \"noOfZones\": 6,\n" +
                    "        \"rfSysID\": 16,\n" +
                    "        \"setTemp\": 24.0,\n" +
                    "        \"state\": \"on\",\n" +
                    "        \"uid\": \"57001\",\n" +
                    "        \"unitType\": 27,\n" +
                    "        \"order\": 0\n" +
                    "      },\n" +
                    "      \"zones\": {\n" +
                    "        \"z01\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Kitchen\",\n" +
                    "          \"number\": 1,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"close\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z02\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 20.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Lounge\",\n" +
                    "          \"number\": 2,\n" +
                    "          \"rssi\": 97,\n" +
                    "          \"setTemp\": 22.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 1,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z03\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Bathroom\",\n" +
                    "          \"number\": 3,\n" +
                    "          \"rssi\": 102,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z04\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Bed 1\",\n" +
                    "          \"number\": 4,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z05\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Bed 2\",\n" +
                    "          \"number\": 5,\n" +
                    "          \"rssi\": 104,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z06\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Bed 3\",\n" +
                    "          \"number\": 6,\n" +
                    "          \"rssi\": 101,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 5\n" +
                    "        }\n" +
                    "      }\n" +
                    "    },\n" +
                    "    \"ac4\": {\n" +
                    "      \"info\": {\n" +
                    "        \"activationCodeStatus\": \"noCode\",\n" +
                    "        \"airconErrorCode\": \"\",\n" +
                    "        \"cbFWRevMajor\": 8,\n" +
                    "        \"cbFWRevMinor\": 20,\n" +
                    "        \"cbType\": 1,\n" +
                    "        \"constant1\": 1,\n" +
                    "        \"constant2\": 2,\n" +
                    "        \"constant3\": 0,\n" +
                    "        \"countDownToOff\": 0,\n" +
                    "        \"countDownToOn\": 0,\n" +
                    "        \"fan\": \"high\",\n" +
                    "        \"filterCleanStatus\": 0,\n" +
                    "        \"freshAirStatus\": \"on\",\n" +
                    "        \"mode\": \"vent\",\n" +
                    "        \"myZone\": 0,\n" +
                    "        \"name\": \"West Wing\",\n" +
                    "        \"noOfConstants\": 2,\n" +
                    "        \"noOfZones\": 8,\n" +
                    "        \"rfSysID\": 16,\n" +
                    "        \"setTemp\": 24.0,\n" +
                    "        \"state\": \"on\",\n" +
                    "        \"uid\": \"5e001\",\n" +
                    "        \"unitType\": 19,\n" +
                    "        \"order\": 0\n" +
                    "      },\n" +
                    "      \"zones\": {\n" +
                    "        \"z01\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Living\",\n" +
                    "          \"number\": 1,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z02\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 20.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Kitchen\",\n" +
                    "          \"number\": 2,\n" +
                    "          \"rssi\": 97,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 1,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z03\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Master Bed\",\n" +
                    "          \"number\": 3,\n" +
                    "          \"rssi\": 102,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z04\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Bedroom 1\",\n" +
                    "          \"number\": 4,\n" +
                    "          \"rssi\": 104,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z05\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Workshop\",\n" +
                    "          \"number\": 5,\n" +
                    "          \"rssi\": 103,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z06\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Games\",\n" +
                    "          \"number\": 6,\n" +
                    "          \"rssi\": 101,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z07\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Movie\",\n" +
                    "          \"number\": 7,\n" +
                    "          \"rssi\": 100,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z08\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 22.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 1,\n" +
                    "          \"name\": \"Study\",\n" +
                    "          \"number\": 8,\n" +
                    "          \"rssi\": 97,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 1,\n" +
                    "          \"value\": 5\n" +
                    "        }\n" +
                    "      }\n" +
                    "    }\n" +
                    "  },\n" +
                    "  \"snapshots\": {},\n" +
                    "  \"myLights\": {" +
                    "    \"alarms\": {},    \"alarmsOrder\": [],    \"groups\": {      \"g0\": {        \"id\": \"g0\",        \"lightsOrder\": [\"b700001\", \"b700002\", \"b700003\", \"1d01001\", \"2001001\", \"2001002\", \"2001003\"],        \"name\": \"Living\",        \"state\": \"on\"      },      \"g4ea84\": {        \"id\": \"g4ea84\",        \"lightsOrder\": [\"b700006\"],        \"name\": \"Garage\",        \"state\": \"off\"      },      \"g8cd93\": {        \"id\": \"g8cd93\",        \"lightsOrder\": [\"1e01004\"],        \"name\": \"Outdoor\",        \"state\": \"off\"      },      \"g8faf1\": {        \"id\": \"g8faf1\",        \"lightsOrder\": [\"2501005\", \"1e01003\", \"1d01002\", \"2501006\", \"2501003\", \"1e01002\", \"1e01001\"],        \"name\": \"Bedrooms\",        \"state\": \"on\"      }    },    \"groupsOrder\": [\"g0\", \"g4ea84\", \"g8cd93\", \"g8faf1\"],    \"lights\": {      \"1d01001\": {        \"id\": \"1d01001\",        \"name\": \"Open Area\",        \"state\": \"off\",        \"value\": 50      },      \"1d01002\": {        \"id\": \"1d01002\",        \"name\": \"Master\",        \"state\": \"off\",        \"value\": 10      },      \"1e01001\": {        \"id\": \"1e01001\",        \"name\": \"Study\",        \"state\": \"off\",        \"value\": 40      },      \"1e01002\": {        \"id\": \"1e01002\",        \"name\": \"Utility\",        \"state\": \"off\",        \"value\": 100      },      \"1e01003\": {        \"id\": \"1e01003\",        \"name\": \"Corridor\",        \"state\": \"on\",        \"value\": 10      },      \"1e01004\": {        \"id\": \"1e01004\",        \"name\": \"Patio\",        \"state\": \"off\",        \"value\": 40      },      \"2001001\": {        \"id\": \"2001001\",        \"name\": \"Dining\",        \"relay\": true,        \"state\": \"off\"      },      \"2001002\": {        \"id\": \"2001002\",        \"name\": \"Kitchen Sink\",        \"relay\": true,        \"state\": \"off\"      },      \"2001003\": {        \"id\": \"2001003\",        \"name\": \"Kitchen Main\",        \"state\": \"off\",        \"value\": 100      },      \"2501003\": {        \"id\": \"2501003\",        \"name\": \"Toilet\",        \"state\": \"off\",        \"value\": 100      },      \"2501005\": {        \"id\": \"2501005\",        \"name\": \"Bath Fan\",        \"relay\": true,        \"state\": \"off\"      },      \"2501006\": {        \"id\": \"2501006\",        \"name\": \"Bathroom\",        \"state\": \"off\",        \"value\": 90      },      \"b700001\": {        \"id\": \"b700001\",        \"name\": \"Lounge\",        \"state\": \"off\",        \"value\": 60      },      \"b700002\": {        \"id\": \"b700002\",        \"name\": \"Entryway\",        \"state\": \"on\",        \"value\": 60      },      \"b700003\": {        \"id\": \"b700003\",        \"name\": \"Lounge\",        \"relay\": true,        \"state\": \"off\"      },      \"b700006\": {        \"id\": \"b700006\",        \"name\": \"Garage\",        \"state\": \"off\",        \"value\": 100      }    },    \"scenes\": {      \"s4\": {        \"activeDays\": 127,        \"id\": \"s4\",        \"lights\": {          \"1e01003\": {            \"id\": \"1e01003\",            \"state\": \"on\",            \"value\": 10          }        },        \"name\": \"Sunset\",        \"startTime\": 1127,        \"timerEnabled\": true      }    },    \"scenesOrder\": [],    \"system\": {      \"lastUsedLightId\": \"\",      \"numberClicks\": 0,      \"sunsetTime\": \"06:47 PM\"    }  }" +
                    ",  \"system\": {\n" +
                    "    \"hasAircons\": true,\n" +
                    "    \"hasLights\": true,\n" +
                    "    \"mid\": \"52001\",\n" +
                    "    \"myAppRev\": \"15.400\",\n" +
                    "    \"name\": \"DemoSystem\",\n" +
                    "    \"needsUpdate\": false,\n" +
                    "    \"noOfAircons\": 4,\n" +
                    "    \"noOfSnapshots\": 0,\n" +
                    "    \"rid\": \"RID_PLACEHOLDER_1\",\n" +
                    "    \"showMeasuredTemp\": false, \n" +
                    "    \"sysType\": \"MyAir5\", \n" +
                    "    \"tspIp\": \"192.168.1.3\", \n" +
                    "    \"tspModel\": \"TSP Demo\"\n" +
                    "  }\n" +
                    "}";
        } else if (isDemo1Aircon) {
            // One-aircon variant that matches DEMO_1AC_JSON in its lights and system block but
            // differs in ac1's data. myZone is 0 instead of 3, every zone has type 0 where the
            // constant gives z01, z03, z05 and z08 type 1, and z01 and z06 report measuredTemp
            // 24.0 and 25.0 instead of 20.0 and 20.0. In both branch strings the piece that opens
            // the system object begins with the comma that separates it from myLights, so removing
            // or reordering pieces must keep exactly one comma there for the text to stay valid
            // JSON.
            json = "{\n" +
                    "  \"aircons\": {\n" +
                    "    \"ac1\": {\n" +
                    "      \"info\": {\n" +
                    "        \"activationCodeStatus\": \"noCode\",\n" +
                    "        \"airconErrorCode\": \"\",\n" +
                    "        \"cbFWRevMajor\": 7,\n" +
                    "        \"cbFWRevMinor\": 8,\n" +
                    "        \"constant1\": 1,\n" +
                    "        \"constant2\": 2,\n" +
                    "        \"constant3\": 0,\n" +
                    "        \"countDownToOff\": 0,\n" +
                    "        \"countDownToOn\": 0,\n" +
                    "        \"fan\": \"high\",\n" +
                    "        \"filterCleanStatus\": 0,\n" +
                    "        \"freshAirStatus\": \"none\",\n" +
                    "        \"mode\": \"heat\",\n" +
                    "        \"myZone\": 0,\n" +
                    "        \"name\": \"SuperDuper\",\n" +
                    "        \"noOfConstants\": 2,\n" +
                    "        \"noOfZones\": 8,\n" +
                    "        \"rfSysID\": 16,\n" +
                    "        \"setTemp\": 24.0,\n" +
                    "        \"state\": \"on\",\n" +
                    "        \"uid\": \"001ec0d38259\",\n" +
                    "        \"unitType\": 20,\n" +
                    "        \"order\": 0\n" +
                    "      },\n" +
                    "      \"zones\": {\n" +
                    "        \"z01\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 24.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Lounge\",\n" +
                    "          \"number\": 1,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 25.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 20\n" +
                    "        },\n" +
                    "        \"z02\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 22.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Kitchen\",\n" +
                    "          \"number\": 2,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z03\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 22.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 1,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Theatre\",\n" +
                    "          \"number\": 3,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 20.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z04\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 20.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Master Bed\",\n" +
                    "          \"number\": 4,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 20.0,\n" +
                    "          \"state\": \"close\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z05\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 21.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 5,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Bed 1\",\n" +
                    "          \"number\": 5,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 22.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 40\n" +
                    "        },\n" +
                    "        \"z06\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 25.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Bed 2\",\n" +
                    "          \"number\": 6,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 18.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z07\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 22.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Bed 3\",\n" +
                    "          \"number\": 7,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 26.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z08\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 22.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Bathroom\",\n" +
                    "          \"number\": 8,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 23.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 40\n" +
                    "        }\n" +
                    "      }\n" +
                    "    }\n" +
                    "  },\n" +
                    "  \"snapshots\": {},\n" +
                    "  \"myLights\": {" +
                    "    \"alarms\": {},    \"alarmsOrder\": [],    \"groups\": {      \"g0\": {        \"id\": \"g0\",        \"lightsOrder\": [\"b700001\", \"b700002\", \"b700003\", \"1d01001\", \"2001001\", \"2001002\", \"2001003\"],        \"name\": \"Living\",        \"state\": \"on\"      },      \"g4ea84\": {        \"id\": \"g4ea84\",        \"lightsOrder\": [\"b700006\"],        \"name\": \"Garage\",        \"state\": \"off\"      },      \"g8cd93\": {        \"id\": \"g8cd93\",        \"lightsOrder\": [\"1e01004\"],        \"name\": \"Outdoor\",        \"state\": \"off\"      },      \"g8faf1\": {        \"id\": \"g8faf1\",        \"lightsOrder\": [\"2501005\", \"1e01003\", \"1d01002\", \"2501006\", \"2501003\", \"1e01002\", \"1e01001\"],        \"name\": \"Bedrooms\",        \"state\": \"on\"      }    },    \"groupsOrder\": [\"g0\", \"g4ea84\", \"g8cd93\", \"g8faf1\"],    \"lights\": {      \"1d01001\": {        \"id\": \"1d01001\",        \"name\": \"Open Area\",        \"state\": \"off\",        \"value\": 50      },      \"1d01002\": {        \"id\": \"1d01002\",        \"name\": \"Master\",        \"state\": \"off\",        \"value\": 10      },      \"1e01001\": {        \"id\": \"1e01001\",        \"name\": \"Study\",        \"state\": \"off\",        \"value\": 40      },      \"1e01002\": {        \"id\": \"1e01002\",        \"name\": \"Utility\",        \"state\": \"off\",        \"value\": 100      },      \"1e01003\": {        \"id\": \"1e01003\",        \"name\": \"Corridor\",        \"state\": \"on\",        \"value\": 10      },      \"1e01004\": {        \"id\": \"1e01004\",        \"name\": \"Patio\",        \"state\": \"off\",        \"value\": 40      },      \"2001001\": {        \"id\": \"2001001\",        \"name\": \"Dining\",        \"relay\": true,        \"state\": \"off\"      },      \"2001002\": {        \"id\": \"2001002\",        \"name\": \"Kitchen Sink\",        \"relay\": true,        \"state\": \"off\"      },      \"2001003\": {        \"id\": \"2001003\",        \"name\": \"Kitchen Main\",        \"state\": \"off\",        \"value\": 100      },      \"2501003\": {        \"id\": \"2501003\",        \"name\": \"Toilet\",        \"state\": \"off\",        \"value\": 100      },      \"2501005\": {        \"id\": \"2501005\",        \"name\": \"Bath Fan\",        \"relay\": true,        \"state\": \"off\"      },      \"2501006\": {        \"id\": \"2501006\",        \"name\": \"Bathroom\",        \"state\": \"off\",        \"value\": 90      },      \"b700001\": {        \"id\": \"b700001\",        \"name\": \"Lounge\",        \"state\": \"off\",        \"value\": 60      },      \"b700002\": {        \"id\": \"b700002\",        \"name\": \"Entryway\",        \"state\": \"on\",        \"value\": 60      },      \"b700003\": {        \"id\": \"b700003\",        \"name\": \"Lounge\",        \"relay\": true,        \"state\": \"off\"      },      \"b700006\": {        \"id\": \"b700006\",        \"name\": \"Garage\",        \"state\": \"off\",        \"value\": 100      }    },    \"scenes\": {      \"s4\": {        \"activeDays\": 127,        \"id\": \"s4\",        \"lights\": {          \"1e01003\": {            \"id\": \"1e01003\",            \"state\": \"on\",            \"value\": 10          }        },        \"name\": \"Sunset\",        \"startTime\": 1127,        \"timerEnabled\": true      }    },    \"scenesOrder\": [],    \"system\": {      \"lastUsedLightId\": \"\",      \"numberClicks\": 0,      \"sunsetTime\": \"06:47 PM\"    }  }" +
                    ",  \"system\": {\n" +
                    "    \"dealerPhoneNumber\": \"\",\n" +
                    "    \"hasAircons\": true,\n" +
                    "    \"hasLights\": true,\n" +
                    "    \"logoPIN\": \"\",\n" +
                    "    \"mid\": \"001ec0d38259\",\n" +
                    "    \"myAppRev\": \"15.400\",\n" +
                    "    \"name\": \"DemoSystem\",\n" +
                    "    \"needsUpdate\": false,\n" +
                    "    \"sysType\": \"MyAir5\",\n" +
                    "    \"noOfAircons\": 1,\n" +
                    "    \"noOfSnapshots\": 0,\n" +
                    "    \"rid\": \"RID_PLACEHOLDER_2\",\n" +
                    "    \"showMeasuredTemp\": false, \n" +
                    "    \"tspIp\": \"192.168.1.3\", \n" +
                    "    \"tspModel\": \"TSP Demo\"\n" +
                    "  }\n" +
                    "}\n";
        }
        // Locks the MasterStore class object, so everything up to the closing brace runs as one
        // unit against any other code that synchronizes on MasterStore.class, including
        // loadDemoZoneSystem. Without the lock, another such block could see the aircon map after
        // clear() but before updateFromJson has refilled it, or could interleave its own overrides
        // with these.
        synchronized (MasterStore.class) {
            // Fetched once inside the lock and used for every instance-level write below. guiState
            // and delayingUpdate, by contrast, are static and are reached through the class.
            MasterStore instance = MasterStore.getInstance();
            // Set before any data changes, so guiState already holds 1 by the time the aircon map
            // is emptied; loadDemoZoneSystem sets the same value at the same point.
            MasterStore.guiState.set(1);
            // A fixed address stored on the instance. The same literal goes to updateFromJson
            // below, so the two stay equal. It is separate from the tspIp field inside the JSON
            // system block, which holds a different address.
            instance.ipAddress = "192.168.0.2";
            // Empties the aircon map before parsing. The four-aircon document uses keys ac1 to ac4
            // and the others use only ac1, so after a switch from the four-aircon demo, ac2 to ac4
            // are gone before the new text is read, whatever updateFromJson does with keys missing
            // from its input.
            instance.masterData.aircons.clear();
            // Cleared just before updateFromJson, so the parse starts with delayingUpdate false
            // whatever value an earlier operation left there.
            MasterStore.delayingUpdate.set(false);
            // Parses the chosen text into masterData, using the same fixed address as ipAddress.
            // Both trailing booleans are false in every call in this class. Because the map was
            // emptied just above and the lock is held, the aircon map afterwards holds only
            // aircons this parse added.
            instance.updateFromJson(context, json, "192.168.0.2", false, false);
            // Checked after the parse, so a match overwrites whatever sysType the parse stored
            // (every document here says MyAir5). contains is a case-sensitive substring test: a
            // package name containing ezone matches, and one spelling it EZone does not.
            // packageName must hold a non-null String here, since the result of get() is used
            // directly.
            if (ActivityMain.packageName.get().contains("ezone")) {
                // Only sysType changes for a matching package; the rest of the parsed system data
                // stays as it is.
                instance.masterData.system.sysType = "e-zone";
            }
            // Runs last: after the aircon map holds the parsed aircons, after sysType is final,
            // and still inside the lock. It therefore sees the finished demo state, never the
            // emptied map.
            AirconHelper.ensureSelectedAircon();
        }
    }

    /**
     * Loads a one-aircon document with no myLights section, then sets sysType to zone10e and ac1's
     * unitType to 50 or 26 depending on isUnitType50. It repeats loadDemoSystem's reset steps in
     * the same order under the same lock, but has no package-name check, so sysType here ends as
     * zone10e in every case.
     */
    public static void loadDemoZoneSystem(Context context, boolean isUnitType50) {
        // Same lock as loadDemoSystem, so a zone load and a regular demo load never interleave;
        // whichever enters second fully replaces the aircon map left by the first.
        synchronized (MasterStore.class) {
            MasterStore instance = MasterStore.getInstance();
            MasterStore.guiState.set(1);
            instance.ipAddress = "192.168.0.2";
            // As in loadDemoSystem, the map is emptied first. The document below has only ac1, so
            // ac1 is the only key the parse can add, and the lookups after the parse depend on
            // that key.
            instance.masterData.aircons.clear();
            MasterStore.delayingUpdate.set(false);
            // The aircon object here is the same text as the isDemo1Aircon variant in
            // loadDemoSystem, including unitType 20, myZone 0 and all zone types 0. The system
            // block matches that variant too. Unlike every other document in this class, it has no
            // myLights object, and snapshots is an empty object.
            instance.updateFromJson(context, "{\n" +
                    "  \"aircons\": {\n" +
                    "    \"ac1\": {\n" +
                    "      \"info\": {\n" +
                    "        \"activationCodeStatus\": \"noCode\",\n" +
                    "        \"airconErrorCode\": \"\",\n" +
                    "        \"cbFWRevMajor\": 7,\n" +
                    "        \"cbFWRevMinor\": 8,\n" +
                    "        \"constant1\": 1,\n" +
                    "        \"constant2\": 2,\n" +
                    "        \"constant3\": 0,\n" +
                    "        \"countDownToOff\": 0,\n" +
                    "        \"countDownToOn\": 0,\n" +
                    "        \"fan\": \"high\",\n" +
                    "        \"filterCleanStatus\": 0,\n" +
                    "        \"freshAirStatus\": \"none\",\n" +
                    "        \"mode\": \"heat\",\n" +
                    "        \"myZone\": 0,\n" +
                    "        \"name\": \"SuperDuper\",\n" +
                    "        \"noOfConstants\": 2,\n" +
                    "        \"noOfZones\": 8,\n" +
                    "        \"rfSysID\": 16,\n" +
                    "        \"setTemp\": 24.0,\n" +
                    "        \"state\": \"on\",\n" +
                    "        \"uid\": \"001ec0d38259\",\n" +
                    "        \"unitType\": 20,\n" +
                    "        \"order\": 0\n" +
                    "      },\n" +
                    "      \"zones\": {\n" +
                    "        \"z01\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 24.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Lounge\",\n" +
                    "          \"number\": 1,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 25.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 20\n" +
                    "        },\n" +
                    "        \"z02\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 22.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Kitchen\",\n" +
                    "          \"number\": 2,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 24.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z03\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 22.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 1,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Theatre\",\n" +
                    "          \"number\": 3,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 20.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 5\n" +
                    "        },\n" +
                    "        \"z04\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 20.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Master Bed\",\n" +
                    "          \"number\": 4,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 20.0,\n" +
                    "          \"state\": \"close\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z05\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 21.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 5,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Bed 1\",\n" +
                    "          \"number\": 5,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 22.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 40\n" +
                    "        },\n" +
                    "        \"z06\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 25.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Bed 2\",\n" +
                    "          \"number\": 6,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 18.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z07\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 22.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Bed 3\",\n" +
                    "          \"number\": 7,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 26.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 100\n" +
                    "        },\n" +
                    "        \"z08\": {\n" +
                    "          \"error\": 0,\n" +
                    "          \"maxDamper\": 100,\n" +
                    "          \"measuredTemp\": 22.0,\n" +
                    "          \"minDamper\": 0,\n" +
                    "          \"motion\": 0,\n" +
                    "          \"motionConfig\": 0,\n" +
                    "          \"name\": \"Bathroom\",\n" +
                    "          \"number\": 8,\n" +
                    "          \"rssi\": 0,\n" +
                    "          \"setTemp\": 23.0,\n" +
                    "          \"state\": \"open\",\n" +
                    "          \"type\": 0,\n" +
                    "          \"value\": 40\n" +
                    "        }\n" +
                    "      }\n" +
                    "    }\n" +
                    "  },\n" +
                    "  \"snapshots\": {},\n" +
                    "  \"system\": {\n" +
                    "    \"dealerPhoneNumber\": \"\",\n" +
                    "    \"hasAircons\": true,\n" +
                    "    \"hasLights\": true,\n" +
                    "    \"logoPIN\": \"\",\n" +
                    "    \"mid\": \"001ec0d38259\",\n" +
                    "    \"myAppRev\": \"15.400\",\n" +
                    "    \"name\": \"DemoSystem\",\n" +
                    "    \"needsUpdate\": false,\n" +
                    "    \"sysType\": \"MyAir5\",\n" +
                    "    \"noOfAircons\": 1,\n" +
                    "    \"noOfSnapshots\": 0,\n" +
                    "    \"rid\": \"RID_PLACEHOLDER_2\",\n" +
                    "    \"showMeasuredTemp\": false, \n" +
                    "    \"tspIp\": \"192.168.1.3\", \n" +
                    "    \"tspModel\": \"TSP Demo\"\n" +
                    "  }\n" +
                    "}\n", "192.168.0.2", false, false);
            // Overwrites the MyAir5 sysType from the document with no condition. It is placed
            // after updateFromJson so the parse cannot replace it.
            instance.masterData.system.sysType = "zone10e";
            // Replaces the unitType of 20 from the document with one of two values. get("ac1")
            // relies on the parse having added ac1 to the map emptied above.
            if (isUnitType50) {
                instance.masterData.aircons.get("ac1").info.unitType = 50;
            } else {
                // With isUnitType50 false, unitType becomes 26. Either way, the 20 from the text
                // does not survive.
                instance.masterData.aircons.get("ac1").info.unitType = 26;
            }
            // Called after both overrides, so it sees ac1 with its final unitType and the zone10e
            // sysType, still inside the lock.
            AirconHelper.ensureSelectedAircon();
        }
    }
}

// The app's ad logic, evaluated by AdLogic.java with Rhino. adLogic(input) turns the dictionary that
// AdInput.getNativeDictionary builds into a DFP ad unit id, its custom targeting parameters and the
// ad sizes; videoAdURL(video) turns the dictionary of VideoAd.getNativeDictionary into a VAST ad tag.
// Values handed back to Java are plain strings (joined or String()-converted), since AdLogic.makeAd
// casts them to String.

// DFP allows at most five ad unit levels below the network: the site plus three section levels.
var MAX_SECTION_LEVELS = 3;

var VIDEO_AD_TAG_BASE = "https://pubads.g.doubleclick.net/gampad/ads";

// "Arts & Life " gives "arts-life": lower case, each run of other characters becomes one hyphen.
function canonicalize(text) {
    return String(text).toLowerCase().replace(/[^a-z0-9]+/g, "-").replace(/^-+|-+$/g, "");
}

function canonicalizeAll(values) {
    var result = [];
    for (var i = 0; i < values.length; i++) {
        var value = canonicalize(values[i]);
        if (value.length > 0) {
            result.push(value);
        }
    }
    return result;
}

// "/<network>/<site>[_<environment>]/<category>/<subcategory>...", or ".../<page>" without categories.
function adUnitID(input, categories) {
    var site = input.environment ? input.siteID + "_" + input.environment : input.siteID;
    var levels = categories.length > 0 ? categories.slice(0, MAX_SECTION_LEVELS) : [input.page];
    return ["", input.networkID, site].concat(levels).join("/");
}

// The first in-page slot is the top ad, the second the middle one, the rest are bottom ads.
function slotLocation(slot) {
    switch (slot.type) {
        case "in page":
            return slot.index == 0 ? "top" : (slot.index == 1 ? "mid" : "bottom");
        case "preroll":
            return slot.location;
        case "app prestitial":
            return "prestitial";
    }
    throw new Error("Unknown ad slot type: " + slot.type);
}

function slotSizes(slot) {
    switch (slot.type) {
        case "in page":
            var bigBox = {width: 300, height: 250};
            return slot.index == 0 ? [{width: 320, height: 50}, bigBox] : [bigBox];
        case "preroll":
            return [{width: 640, height: 480}];
        case "app prestitial":
            return [{width: 320, height: 480}];
    }
    throw new Error("Unknown ad slot type: " + slot.type);
}

function adLogic(input) {
    var categories = canonicalizeAll(input.categories);
    var slot = input.slot;

    // Single values are {name, value} pairs; the tags (smc) are one {smc: tag} entry each, which
    // AdLogic.makeAd gathers into one list. The keys are those VideoAd reads back (nk, pr, page,
    // loc, ck, sck, aid, author); sck is the subcategory path.
    var parameters = [];
    function add(name, value) {
        if (value !== undefined && value !== null && String(value).length > 0) {
            parameters.push({name: name, value: String(value)});
        }
    }
    function addEach(name, values) {
        for (var i = 0; i < values.length; i++) {
            var entry = {};
            entry[name] = values[i];
            parameters.push(entry);
        }
    }

    add("nk", input.networkID);
    add("pr", input.propertyAbbreviation);
    add("page", input.page);
    add("loc", slotLocation(slot));
    if (slot.type == "in page") {
        add("pos", slot.index);
        if ("count" in slot) {
            add("expm", slot.count);
        }
    }
    add("ck", categories[0]);
    add("sck", categories.slice(1).join("/"));
    addEach("smc", canonicalizeAll(input.tags));
    add("aid", input.storyID);
    if (input.authorName) {
        add("author", canonicalize(input.authorName));
    }
    add("env", input.environment);

    return {
        adUnitID: adUnitID(input, categories),
        parameters: parameters,
        sizes: slotSizes(slot)
    };
}

// A VAST tag for a video preroll: the ad unit from the network, property and categories, and the
// other values as encoded custom parameters (sck as a comma-separated list). Empty values are left out.
function videoAdURL(video) {
    var subcategories = canonicalizeAll(String(video.sck).split("/"));
    var levels = canonicalizeAll([video.nk, video.pr, video.ck]).concat(subcategories);
    var custom = [];
    var keys = ["pr", "page", "loc", "ck", "sck", "aid", "author"];
    for (var i = 0; i < keys.length; i++) {
        var key = keys[i];
        var value = key == "sck" ? subcategories.join(",") : (key == "aid" ? String(video.aid) : canonicalize(video[key]));
        if (value.length > 0) {
            custom.push(key + "=" + value);
        }
    }
    return [VIDEO_AD_TAG_BASE + "?iu=" + encodeURIComponent("/" + levels.join("/")),
            "sz=640x480", "gdfp_req=1", "output=vast", "env=vp", "unviewed_position_start=1", "impl=s",
            "cust_params=" + encodeURIComponent(custom.join("&"))].join("&");
}

// native-data: the JNI core behind tv.zaltato.android.data.Data (channel list, list types, genre/tag
// filters, search, sorts, favourites, active channel and EPG). Built by build.sh into
// libnative-data.so; see README.md beside this file for the server addresses and their JSON.
//
// Addresses (answer files of the stub server in stubs/server/data/ott/):
//   https://cache.tvportal.example/epg/meta            -> epg_meta.json  (genre and tag names)
//   https://play.tvportal.example/auth?key=<key>       -> getList.json   (Java fetches .../getList)
//   https://get.tvportal.example/sort?pack=<pack>      -> sort.json      (rankings: top, pulse, trends)
//   https://cache.tvportal.example/epg/data?pack=<pack> -> epg_data.json (programmes by channel)
// All data is fetched through Data.getJSON(addr) (Java adds lang=, rewrites auth to getList and takes
// "device" out). State lives in one struct guarded by a recursive mutex; Java callbacks are made
// after the lock is released where they may notify observers.

#include <jni.h>
#include <nlohmann/json.hpp>

#include <algorithm>
#include <cctype>
#include <cmath>
#include <cstdarg>
#include <cstdio>
#include <cstdlib>
#include <ctime>
#include <fstream>
#include <map>
#include <mutex>
#include <string>
#include <vector>

using json = nlohmann::json;

namespace {

const char *URL_META = "https://cache.tvportal.example/epg/meta";
const char *URL_AUTH = "https://play.tvportal.example/auth";
const char *URL_SORT = "https://get.tvportal.example/sort";
const char *URL_EPG = "https://cache.tvportal.example/epg/data";
const char *STATE_FILE = "/native-data.state";
const char *LIST_NAMES[] = {"list_favorite", "list_all"};  // list type 0 and 1 (string resource names)
const int LIST_COUNT = 2;

struct Prog {
    long long id = 0, start = 0, stop = 0;
    std::string title, text;
    int genre = 0;
    std::vector<int> tags;
};

struct Chan {
    int id = 0, number = 0, format = 0;
    float ratio = 0;
    bool pin = false, fav = false;
    std::string title, url;
};

struct Named {
    int id;
    std::string name;
};

struct State {
    std::string path, key, pack, images;
    std::vector<Chan> channels;                     // in channel order (number, then id)
    std::vector<Named> genres, tags, formats;
    std::map<std::string, std::vector<int>> sorts;  // rankings from the sort address
    std::map<int, std::vector<Prog>> epg;           // programmes by channel, sorted by start
    std::map<int, int> zoom;
    int listType = 1;
    std::string sortType = "order", search;
    std::vector<int> selGenres, selTags;
    int activeId = -1;
    std::vector<int> active;                        // the active list: channel ids
    std::string pubGenres, pubTags;                 // entry states last announced
};

State S;
std::recursive_mutex M;
typedef std::lock_guard<std::recursive_mutex> Lock;

// ---------- strings (UTF-8 inside, UTF-16 to and from Java) ----------

std::u16string toU16(const std::string &s) {
    std::u16string r;
    for (size_t i = 0; i < s.size();) {
        unsigned char c = s[i];
        char32_t cp;
        int n;
        if (c < 0x80) { cp = c; n = 1; }
        else if ((c >> 5) == 6) { cp = c & 0x1F; n = 2; }
        else if ((c >> 4) == 14) { cp = c & 0x0F; n = 3; }
        else { cp = c & 0x07; n = 4; }
        for (int k = 1; k < n && i + k < s.size(); k++) cp = (cp << 6) | (s[i + k] & 0x3F);
        i += n;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            r += char16_t(0xD800 + (cp >> 10));
            r += char16_t(0xDC00 + (cp & 0x3FF));
        } else {
            r += char16_t(cp);
        }
    }
    return r;
}

std::string toU8(const std::u16string &s) {
    std::string r;
    for (size_t i = 0; i < s.size(); i++) {
        char32_t cp = s[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < s.size())
            cp = 0x10000 + ((cp - 0xD800) << 10) + (s[++i] - 0xDC00);
        if (cp < 0x80) r += char(cp);
        else if (cp < 0x800) { r += char(0xC0 | (cp >> 6)); r += char(0x80 | (cp & 0x3F)); }
        else if (cp < 0x10000) {
            r += char(0xE0 | (cp >> 12)); r += char(0x80 | ((cp >> 6) & 0x3F)); r += char(0x80 | (cp & 0x3F));
        } else {
            r += char(0xF0 | (cp >> 18)); r += char(0x80 | ((cp >> 12) & 0x3F));
            r += char(0x80 | ((cp >> 6) & 0x3F)); r += char(0x80 | (cp & 0x3F));
        }
    }
    return r;
}

jstring jstr(JNIEnv *env, const std::string &s) {
    std::u16string u = toU16(s);
    return env->NewString(reinterpret_cast<const jchar *>(u.data()), jsize(u.size()));
}

std::string cstr(JNIEnv *env, jstring s) {
    if (!s) return "";
    const jchar *c = env->GetStringChars(s, nullptr);
    std::u16string u(reinterpret_cast<const char16_t *>(c), size_t(env->GetStringLength(s)));
    env->ReleaseStringChars(s, c);
    return toU8(u);
}

// Lower case for search: ASCII, Latin-1 and Cyrillic.
std::u16string lower(const std::string &s) {
    std::u16string u = toU16(s);
    for (auto &c : u) {
        if ((c >= u'A' && c <= u'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7) || (c >= 0x410 && c <= 0x42F)) c += 0x20;
        else if (c >= 0x400 && c <= 0x40F) c += 0x50;
        else if (c == 0x490) c = 0x491;
    }
    return u;
}

std::string urlEncode(const std::string &s) {
    std::string r;
    char buf[4];
    for (unsigned char c : s) {
        if (isalnum(c) || c == '-' || c == '_' || c == '.' || c == '~') r += char(c);
        else { snprintf(buf, sizeof buf, "%%%02X", c); r += buf; }
    }
    return r;
}

// ---------- Java calls ----------

bool clearException(JNIEnv *env) {
    if (!env->ExceptionCheck()) return false;
    env->ExceptionDescribe();
    env->ExceptionClear();
    return true;
}

void callVoid(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jclass cls = env->GetObjectClass(obj);
    jmethodID m = env->GetMethodID(cls, name, sig);
    if (!m) { clearException(env); env->DeleteLocalRef(cls); return; }
    va_list args;
    va_start(args, sig);
    env->CallVoidMethodV(obj, m, args);
    va_end(args);
    clearException(env);
    env->DeleteLocalRef(cls);
}

void nativeError(JNIEnv *env, jobject thiz, bool fatal, const std::string &text) {
    jstring t = jstr(env, text);
    callVoid(env, thiz, "onNataveError", "(ZLjava/lang/String;)V", jboolean(fatal), t);
    env->DeleteLocalRef(t);
}

void needMakeList(JNIEnv *env, jobject thiz, bool resetScroll) {
    callVoid(env, thiz, "onNeedMakeList", "(Z)V", jboolean(resetScroll));
}

// Fetches addr through Data.getJSON and parses it; false (with out discarded) on any failure.
bool fetch(JNIEnv *env, jobject thiz, const std::string &addr, json &out) {
    jclass cls = env->GetObjectClass(thiz);
    jmethodID m = env->GetMethodID(cls, "getJSON", "(Ljava/lang/String;)Ljava/lang/String;");
    env->DeleteLocalRef(cls);
    if (!m) { clearException(env); return false; }
    jstring a = jstr(env, addr);
    jstring r = (jstring) env->CallObjectMethod(thiz, m, a);
    env->DeleteLocalRef(a);
    if (clearException(env) || !r) return false;
    out = json::parse(cstr(env, r), nullptr, false);
    env->DeleteLocalRef(r);
    return !out.is_discarded();
}

jintArray intArray(JNIEnv *env, const std::vector<int> &v) {
    jintArray a = env->NewIntArray(jsize(v.size()));
    if (!v.empty()) env->SetIntArrayRegion(a, 0, jsize(v.size()), reinterpret_cast<const jint *>(v.data()));
    return a;
}

std::vector<int> fromIntArray(JNIEnv *env, jintArray a) {
    std::vector<int> v;
    if (!a) return v;
    v.resize(size_t(env->GetArrayLength(a)));
    if (!v.empty()) env->GetIntArrayRegion(a, 0, jsize(v.size()), reinterpret_cast<jint *>(v.data()));
    return v;
}

// ---------- parsing ----------

int jint_(const json &o, const char *k, int def) {
    auto it = o.find(k);
    return it != o.end() && it->is_number() ? it->get<int>() : def;
}

long long jlong_(const json &o, const char *k, long long def) {
    auto it = o.find(k);
    return it != o.end() && it->is_number() ? it->get<long long>() : def;
}

bool jbool_(const json &o, const char *k, bool def) {
    auto it = o.find(k);
    return it != o.end() && it->is_boolean() ? it->get<bool>() : def;
}

std::string jstr_(const json &o, const char *k, const std::string &def = "") {
    auto it = o.find(k);
    return it != o.end() && it->is_string() ? it->get<std::string>() : def;
}

std::vector<Named> parseNamed(const json &arr) {
    std::vector<Named> r;
    if (!arr.is_array()) return r;
    for (auto &o : arr)
        if (o.is_object() && o.contains("id")) r.push_back({jint_(o, "id", 0), jstr_(o, "name")});
    return r;
}

// "16:9" -> Ratio._16_9 (1), "4:3" -> Ratio._4_3 (2), other W:H -> the nearer of the two, else 0.
float parseRatio(const json &o) {
    auto it = o.find("ratio");
    if (it == o.end()) return 0;
    if (it->is_number()) return it->get<float>();
    if (!it->is_string()) return 0;
    float w = 0, h = 0;
    if (sscanf(it->get<std::string>().c_str(), "%f:%f", &w, &h) != 2 || w <= 0 || h <= 0) return 0;
    if (w == 16 && h == 9) return 1;
    if (w == 4 && h == 3) return 2;
    return std::abs(h - w / 16 * 9) < std::abs(h - w / 4 * 3) ? 1 : 2;
}

// getList: {"pack", "images", "formats": [{id, name}], "list": {"<id>": {channel}} or [{channel}]}.
// Returns an error text, empty on success.
std::string parseList(const json &j, State &s) {
    if (!j.is_object()) return "getList: not a JSON object";
    if (j.contains("error")) {
        const json &e = j["error"];
        return e.is_string() ? e.get<std::string>() : "getList: " + e.dump();
    }
    auto it = j.find("list");
    if (it == j.end() || !(it->is_object() || it->is_array())) return "getList: no channel list";
    s.pack = jstr_(j, "pack");
    s.images = jstr_(j, "images");
    if (j.contains("formats")) s.formats = parseNamed(j["formats"]);
    int index = 0;
    for (auto &o : *it) {
        index++;
        if (!o.is_object() || !o.contains("id") || !o.contains("url")) continue;  // non-channel entries
        Chan c;
        c.id = jint_(o, "id", 0);
        c.number = jint_(o, "number", index);
        c.format = jint_(o, "format", 0);
        c.ratio = parseRatio(o);
        c.pin = jbool_(o, "pin", false);
        c.fav = jbool_(o, "fav", false);
        c.title = jstr_(o, "title");
        c.url = jstr_(o, "url");
        if (c.id > 0) s.channels.push_back(c);
    }
    std::stable_sort(s.channels.begin(), s.channels.end(), [](const Chan &a, const Chan &b) {
        return a.number != b.number ? a.number < b.number : a.id < b.id;
    });
    return "";
}

// sort: {"<name>": [channel ids], ...}
std::map<std::string, std::vector<int>> parseSorts(const json &j) {
    std::map<std::string, std::vector<int>> r;
    if (!j.is_object()) return r;
    for (auto it = j.begin(); it != j.end(); ++it) {
        if (!it->is_array()) continue;
        std::vector<int> ids;
        for (auto &v : *it)
            if (v.is_number_integer()) ids.push_back(v.get<int>());
        r[it.key()] = ids;
    }
    return r;
}

// epg data: {"data": {"<channel id>": [{id, start, stop, title, text, genre, tags}]}}
std::map<int, std::vector<Prog>> parseEpg(const json &j) {
    std::map<int, std::vector<Prog>> r;
    if (!j.is_object() || !j.contains("data") || !j["data"].is_object()) return r;
    for (auto it = j["data"].begin(); it != j["data"].end(); ++it) {
        if (!it->is_array()) continue;
        int ch = atoi(it.key().c_str());
        std::vector<Prog> &v = r[ch];
        for (auto &o : *it) {
            if (!o.is_object()) continue;
            Prog p;
            p.id = jlong_(o, "id", 0);
            p.start = jlong_(o, "start", 0);
            p.stop = jlong_(o, "stop", 0);
            p.title = jstr_(o, "title");
            p.text = jstr_(o, "text");
            p.genre = jint_(o, "genre", 0);
            if (o.contains("tags") && o["tags"].is_array())
                for (auto &t : o["tags"])
                    if (t.is_number_integer()) p.tags.push_back(t.get<int>());
            if (p.stop > p.start) v.push_back(p);
        }
        std::stable_sort(v.begin(), v.end(), [](const Prog &a, const Prog &b) { return a.start < b.start; });
    }
    return r;
}

// ---------- persisted state (files dir): active channel, list type, sort and zooms ----------

void loadState(State &s) {
    std::ifstream f(s.path + STATE_FILE);
    std::string k;
    while (f >> k) {
        if (k == "active") f >> s.activeId;
        else if (k == "list") f >> s.listType;
        else if (k == "sort") f >> s.sortType;
        else if (k == "zoom") { int id, z; f >> id >> z; s.zoom[id] = z; }
        else break;
    }
    if (s.listType < 0 || s.listType >= LIST_COUNT) s.listType = 1;
}

void saveState() {
    if (S.path.empty()) return;
    std::ofstream f(S.path + STATE_FILE);
    f << "active " << S.activeId << "\nlist " << S.listType << "\nsort " << S.sortType << "\n";
    for (auto &z : S.zoom) f << "zoom " << z.first << " " << z.second << "\n";
}

// ---------- queries on the state (call with M held) ----------

const Chan *chan(int id) {
    for (auto &c : S.channels)
        if (c.id == id) return &c;
    return nullptr;
}

Chan *chanMut(int id) { return const_cast<Chan *>(chan(id)); }

// Programmes are sorted by start and do not overlap.
const Prog *progAt(int ch, long long t) {
    auto it = S.epg.find(ch);
    if (it == S.epg.end()) return nullptr;
    auto &v = it->second;
    auto u = std::upper_bound(v.begin(), v.end(), t, [](long long x, const Prog &p) { return x < p.start; });
    if (u == v.begin()) return nullptr;
    --u;
    return t < u->stop ? &*u : nullptr;
}

// The first programme that starts after t.
const Prog *progAfter(int ch, long long t) {
    auto it = S.epg.find(ch);
    if (it == S.epg.end()) return nullptr;
    auto &v = it->second;
    auto u = std::upper_bound(v.begin(), v.end(), t, [](long long x, const Prog &p) { return x < p.start; });
    return u != v.end() ? &*u : nullptr;
}

std::string nameOf(const std::vector<Named> &v, int id) {
    for (auto &n : v)
        if (n.id == id) return n.name;
    return "";
}

bool has(const std::vector<int> &v, int x) { return std::find(v.begin(), v.end(), x) != v.end(); }

// Number of channels whose current programme has genre id (tag false) or tag id (tag true).
int entries(int id, bool tag) {
    long long now = time(nullptr);
    int n = 0;
    for (auto &c : S.channels) {
        const Prog *p = progAt(c.id, now);
        if (p && (tag ? has(p->tags, id) : p->genre == id)) n++;
    }
    return n;
}

// Tags ordered by entry count, most first; ties keep the epg/meta order.
std::vector<std::pair<Named, int>> sortedTags() {
    std::vector<std::pair<Named, int>> r;
    for (auto &t : S.tags) r.push_back({t, entries(t.id, true)});
    std::stable_sort(r.begin(), r.end(), [](const std::pair<Named, int> &a, const std::pair<Named, int> &b) {
        return a.second > b.second;
    });
    return r;
}

std::string genreSignature() {
    std::string s;
    for (auto &g : S.genres) s += entries(g.id, false) > 0 ? '1' : '0';
    return s;
}

std::string tagSignature() {
    std::string s;
    for (auto &t : sortedTags()) s += std::to_string(t.first.id) + ":" + std::to_string(t.second) + ",";
    return s;
}

// Genre and tag filters need the current programme; groups combine with AND, ids in a group with OR.
// Search matches the three-digit number, the title, and the current programme's genre, title and
// text, case-insensitively.
bool passes(const Chan &c, long long now) {
    const Prog *p = progAt(c.id, now);
    if (!S.selGenres.empty() && !(p && has(S.selGenres, p->genre))) return false;
    if (!S.selTags.empty()) {
        bool any = false;
        if (p)
            for (int t : p->tags) any = any || has(S.selTags, t);
        if (!any) return false;
    }
    if (!S.search.empty()) {
        std::u16string q = lower(S.search);
        char num[16];
        snprintf(num, sizeof num, "%03d", c.number);
        bool found = lower(num).find(q) != std::u16string::npos || lower(c.title).find(q) != std::u16string::npos;
        if (!found && p)
            found = lower(nameOf(S.genres, p->genre)).find(q) != std::u16string::npos ||
                    lower(p->title).find(q) != std::u16string::npos || lower(p->text).find(q) != std::u16string::npos;
        if (!found) return false;
    }
    return true;
}

std::vector<int> orderIds() {
    std::vector<int> v;
    for (auto &c : S.channels) v.push_back(c.id);
    return v;
}

// Active list: the sort's ranking (an unknown sort falls back to channel order), list type 0 keeps
// favourites only, then the filters.
void buildList() {
    auto it = S.sorts.find(S.sortType);
    std::vector<int> base = S.sortType == "order" || it == S.sorts.end() ? orderIds() : it->second;
    long long now = time(nullptr);
    S.active.clear();
    for (int id : base) {
        const Chan *c = chan(id);
        if (!c || has(S.active, id)) continue;
        if (S.listType == 0 && !c->fav) continue;
        if (passes(*c, now)) S.active.push_back(id);
    }
}

int activePosition() {
    auto it = std::find(S.active.begin(), S.active.end(), S.activeId);
    return S.activeId >= 0 && it != S.active.end() ? int(it - S.active.begin()) : -1;
}

bool filtersActive() { return !S.selGenres.empty() || !S.selTags.empty() || !S.search.empty(); }

// ---------- EPG items ----------

// Tag names of a programme, comma separated (EpgItem.tagsString; Java puts the genre in front).
std::string tagNames(const std::vector<int> &tags) {
    Lock l(M);
    std::string r;
    for (int t : tags) {
        std::string n = nameOf(S.tags, t);
        if (!n.empty()) r += (r.empty() ? "" : ", ") + n;
    }
    return r;
}

// Fills an existing EpgItem. p == nullptr gives the "no programme" item (start 0, genre -1); its
// stop is then emptyStop, the start of the next programme, so Channel's refresh still comes back.
void fillItem(JNIEnv *env, jobject item, const Prog *p, long long emptyStop) {
    if (!item) return;
    jclass cls = env->GetObjectClass(item);
    std::string tagsStr = p ? tagNames(p->tags) : "";
    env->SetLongField(item, env->GetFieldID(cls, "id", "J"), p ? p->id : 0);
    env->SetLongField(item, env->GetFieldID(cls, "start", "J"), p ? p->start : 0);
    env->SetLongField(item, env->GetFieldID(cls, "stop", "J"), p ? p->stop : emptyStop);
    jstring title = jstr(env, p ? p->title : ""), text = jstr(env, p ? p->text : ""), ts = jstr(env, tagsStr);
    env->SetObjectField(item, env->GetFieldID(cls, "title", "Ljava/lang/String;"), title);
    env->SetObjectField(item, env->GetFieldID(cls, "text", "Ljava/lang/String;"), text);
    env->SetIntField(item, env->GetFieldID(cls, "genre", "I"), p ? p->genre : -1);
    jintArray ta = p ? intArray(env, p->tags) : nullptr;
    env->SetObjectField(item, env->GetFieldID(cls, "tags", "[I"), ta);
    env->SetObjectField(item, env->GetFieldID(cls, "tagsString", "Ljava/lang/String;"), ts);
    clearException(env);
    env->DeleteLocalRef(title);
    env->DeleteLocalRef(text);
    env->DeleteLocalRef(ts);
    if (ta) env->DeleteLocalRef(ta);
    env->DeleteLocalRef(cls);
}

jobject newItem(JNIEnv *env, jclass cls, jmethodID ctor, const Prog &p) {
    jstring title = jstr(env, p.title), text = jstr(env, p.text), ts = jstr(env, tagNames(p.tags));
    jintArray tags = intArray(env, p.tags);
    jobject o = env->NewObject(cls, ctor, jlong(p.id), jlong(p.start), jlong(p.stop), title, text, jint(p.genre), tags, ts);
    env->DeleteLocalRef(title);
    env->DeleteLocalRef(text);
    env->DeleteLocalRef(ts);
    env->DeleteLocalRef(tags);
    return o;
}

}  // namespace

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_tv_zaltato_android_data_Data_##name

// ---------- init ----------

// Fetches epg/meta, getList (fatal on failure), sort and the EPG, then creates the Channel objects
// (Data.onChangeChannel) and announces the list.
JNI(jboolean, nativeInit)(JNIEnv *env, jobject thiz, jstring jpath, jstring jkey) {
    State s;
    s.path = cstr(env, jpath);
    s.key = cstr(env, jkey);
    {
        Lock l(M);
        S = State();
    }
    json meta, list, sort, epg;
    if (fetch(env, thiz, URL_META, meta) && meta.is_object()) {
        if (meta.contains("genres")) s.genres = parseNamed(meta["genres"]);
        if (meta.contains("tags")) s.tags = parseNamed(meta["tags"]);
    } else {
        nativeError(env, thiz, false, "epg/meta: no data");
    }
    if (!fetch(env, thiz, std::string(URL_AUTH) + "?key=" + urlEncode(s.key), list)) {
        nativeError(env, thiz, true, "getList: no answer");
        return JNI_FALSE;
    }
    std::string err = parseList(list, s);
    if (!err.empty()) {
        nativeError(env, thiz, true, err);
        return JNI_FALSE;
    }
    if (fetch(env, thiz, std::string(URL_SORT) + "?pack=" + urlEncode(s.pack), sort)) s.sorts = parseSorts(sort);
    else nativeError(env, thiz, false, "sort: no data");
    if (fetch(env, thiz, std::string(URL_EPG) + "?pack=" + urlEncode(s.pack), epg)) s.epg = parseEpg(epg);
    else nativeError(env, thiz, false, "epg: no data");
    loadState(s);

    std::vector<Chan> chans;
    std::map<int, int> zoom;
    int pos;
    {
        Lock l(M);
        S = std::move(s);
        if (!chan(S.activeId)) S.activeId = -1;
        buildList();
        S.pubGenres = genreSignature();
        S.pubTags = tagSignature();
        chans = S.channels;
        zoom = S.zoom;
        pos = activePosition();
    }
    jclass cls = env->FindClass("tv/zaltato/android/data/Channel");
    jmethodID ctor = cls ? env->GetMethodID(cls, "<init>", "(IIIFILjava/lang/String;Ljava/lang/String;ZZ)V") : nullptr;
    if (!ctor) {
        clearException(env);
        nativeError(env, thiz, true, "native-data: no Channel constructor");
        return JNI_FALSE;
    }
    for (auto &c : chans) {
        jstring title = jstr(env, c.title), url = jstr(env, c.url);
        jobject o = env->NewObject(cls, ctor, c.id, c.number, c.format, c.ratio, zoom.count(c.id) ? zoom[c.id] : 0,
                                   title, url, jboolean(c.fav), jboolean(c.pin));
        if (!clearException(env) && o) {
            callVoid(env, thiz, "onChangeChannel", "(Ltv/zaltato/android/data/Channel;)V", o);
            env->DeleteLocalRef(o);
        }
        env->DeleteLocalRef(title);
        env->DeleteLocalRef(url);
    }
    env->DeleteLocalRef(cls);
    callVoid(env, thiz, "onListCreated", "(IZ)V", jint(pos), JNI_TRUE);
    return JNI_TRUE;
}

// ---------- active list ----------

JNI(jintArray, getActiveList)(JNIEnv *env, jobject) {
    Lock l(M);
    return intArray(env, S.active);
}

// Rebuilds the active list (Data.onNeedMakeList runs this on a pool thread) and reports it.
JNI(void, makeList)(JNIEnv *env, jobject thiz, jboolean resetScroll) {
    int pos;
    {
        Lock l(M);
        buildList();
        pos = activePosition();
    }
    callVoid(env, thiz, "onListCreated", "(IZ)V", jint(pos), resetScroll);
}

JNI(jint, getChannelsCount)(JNIEnv *, jobject) {
    Lock l(M);
    return jint(S.active.size());
}

JNI(jint, getFullListChannelsCount)(JNIEnv *, jobject) {
    Lock l(M);
    return jint(S.channels.size());
}

JNI(jint, getChannelIdByPosition)(JNIEnv *, jobject, jint position) {
    Lock l(M);
    return position >= 0 && size_t(position) < S.active.size() ? S.active[size_t(position)] : -1;
}

JNI(jint, getListType)(JNIEnv *, jobject) {
    Lock l(M);
    return S.listType;
}

// 0 = favourites, 1 = all channels.
JNI(void, setListType)(JNIEnv *env, jobject thiz, jint value) {
    {
        Lock l(M);
        if (value < 0 || value >= LIST_COUNT || value == S.listType) return;
        S.listType = value;
        buildList();
        saveState();
    }
    needMakeList(env, thiz, true);
}

JNI(jint, getListCount)(JNIEnv *, jobject) { return LIST_COUNT; }

JNI(jstring, getListName)(JNIEnv *env, jobject, jint i) {
    return jstr(env, i >= 0 && i < LIST_COUNT ? LIST_NAMES[i] : "");
}

// ---------- active channel ----------

JNI(jint, getActiveChannelId)(JNIEnv *, jobject) {
    Lock l(M);
    return S.activeId;
}

JNI(jint, getActivePosition)(JNIEnv *, jobject) {
    Lock l(M);
    return activePosition();
}

// False for an id that is not in the channel list. The position is -1 when the channel is not in
// the active list.
JNI(jboolean, setActiveChannel)(JNIEnv *env, jobject thiz, jint id) {
    int pos;
    {
        Lock l(M);
        if (!chan(id)) return JNI_FALSE;
        S.activeId = id;
        pos = activePosition();
        saveState();
    }
    callVoid(env, thiz, "onChangeActive", "(II)V", id, jint(pos));
    return JNI_TRUE;
}

JNI(void, setActiveChannelPosition)(JNIEnv *env, jobject thiz, jint position) {
    int id;
    {
        Lock l(M);
        if (position < 0 || size_t(position) >= S.active.size()) return;
        id = S.activeId = S.active[size_t(position)];
        saveState();
    }
    callVoid(env, thiz, "onChangeActive", "(II)V", jint(id), position);
}

JNI(void, setChannelZoom)(JNIEnv *, jobject, jint id, jint zoom) {
    Lock l(M);
    if (!chan(id)) return;
    S.zoom[id] = zoom;
    saveState();
}

// Toggles the favourite flag of the channel at position in the active list and returns the new
// value; the list itself is rebuilt by Data.toggleFavorite (onNeedMakeList) when needed.
JNI(jboolean, nativeToggleFavorite)(JNIEnv *, jobject, jint position) {
    Lock l(M);
    if (position < 0 || size_t(position) >= S.active.size()) return JNI_FALSE;
    Chan *c = chanMut(S.active[size_t(position)]);
    if (!c) return JNI_FALSE;
    c->fav = !c->fav;
    return jboolean(c->fav);
}

// ---------- genres, tags, formats ----------

JNI(jint, getGenresCount)(JNIEnv *, jobject) {
    Lock l(M);
    return jint(S.genres.size());
}

// By index. The name starts with '!' while no channel shows a programme of that genre.
JNI(jobject, getGenre)(JNIEnv *env, jobject, jint i) {
    std::string name;
    int id;
    bool state;
    {
        Lock l(M);
        if (i < 0 || size_t(i) >= S.genres.size()) return nullptr;
        const Named &g = S.genres[size_t(i)];
        id = g.id;
        name = (entries(id, false) > 0 ? "" : "!") + g.name;
        state = has(S.selGenres, id);
    }
    jclass cls = env->FindClass("tv/zaltato/android/data/Genre");
    jmethodID ctor = env->GetMethodID(cls, "<init>", "(Ljava/lang/String;IZ)V");
    jstring n = jstr(env, name);
    jobject o = env->NewObject(cls, ctor, n, jint(id), jboolean(state));
    env->DeleteLocalRef(n);
    env->DeleteLocalRef(cls);
    return o;
}

// By genre id; "" for an unknown id.
JNI(jstring, getGenreName)(JNIEnv *env, jobject, jint genre) {
    Lock l(M);
    return jstr(env, nameOf(S.genres, genre));
}

JNI(void, setGenre)(JNIEnv *env, jobject thiz, jint genre, jboolean value) {
    {
        Lock l(M);
        auto it = std::find(S.selGenres.begin(), S.selGenres.end(), genre);
        if (bool(value) == (it != S.selGenres.end())) return;
        if (value) S.selGenres.push_back(genre);
        else S.selGenres.erase(it);
        buildList();
    }
    needMakeList(env, thiz, true);
}

JNI(jint, getTagsCount)(JNIEnv *, jobject) {
    Lock l(M);
    return jint(S.tags.size());
}

// By index in entry order (most-shown first); entry = channels now showing a programme with it.
JNI(jobject, getTag)(JNIEnv *env, jobject, jint i) {
    std::string name;
    int id, entry;
    bool state;
    {
        Lock l(M);
        auto tags = sortedTags();
        if (i < 0 || size_t(i) >= tags.size()) return nullptr;
        name = tags[size_t(i)].first.name;
        id = tags[size_t(i)].first.id;
        entry = tags[size_t(i)].second;
        state = has(S.selTags, id);
    }
    jclass cls = env->FindClass("tv/zaltato/android/data/Tag");
    jmethodID ctor = env->GetMethodID(cls, "<init>", "(Ljava/lang/String;IIZ)V");
    jstring n = jstr(env, name);
    jobject o = env->NewObject(cls, ctor, n, jint(id), jint(entry), jboolean(state));
    env->DeleteLocalRef(n);
    env->DeleteLocalRef(cls);
    return o;
}

JNI(jstring, getTagName)(JNIEnv *env, jobject, jint i) {
    Lock l(M);
    auto tags = sortedTags();
    return jstr(env, i >= 0 && size_t(i) < tags.size() ? tags[size_t(i)].first.name : "");
}

JNI(jboolean, isActiveTags)(JNIEnv *, jobject) {
    Lock l(M);
    return jboolean(!S.selTags.empty());
}

// The ids of the selected tags, in selection order.
JNI(jintArray, getTagIndexes)(JNIEnv *env, jobject) {
    Lock l(M);
    return intArray(env, S.selTags);
}

// value true selects the tag, false deselects it.
JNI(void, setTag)(JNIEnv *env, jobject thiz, jint tag, jboolean value) {
    {
        Lock l(M);
        auto it = std::find(S.selTags.begin(), S.selTags.end(), tag);
        if (bool(value) == (it != S.selTags.end())) return;
        if (value) S.selTags.push_back(tag);
        else S.selTags.erase(it);
        buildList();
    }
    needMakeList(env, thiz, true);
}

JNI(jstring, getFormatName)(JNIEnv *env, jobject, jint v) {
    Lock l(M);
    return jstr(env, nameOf(S.formats, v));
}

// ---------- search, filters, sorts ----------

JNI(jstring, getSearchString)(JNIEnv *env, jobject) {
    Lock l(M);
    return jstr(env, S.search);
}

JNI(void, setSearchStringNative)(JNIEnv *env, jobject thiz, jstring str) {
    {
        Lock l(M);
        std::string s = cstr(env, str);
        if (s == S.search) return;
        S.search = s;
        buildList();
    }
    needMakeList(env, thiz, true);
}

// Clears genres, tags and search; the filter views are told through onUpdatedEntry.
JNI(void, clearFilters)(JNIEnv *env, jobject thiz) {
    {
        Lock l(M);
        S.selGenres.clear();
        S.selTags.clear();
        S.search.clear();
        buildList();
    }
    needMakeList(env, thiz, true);
    callVoid(env, thiz, "onUpdatedEntry", "(I)V", jint(1));
    callVoid(env, thiz, "onUpdatedEntry", "(I)V", jint(2));
}

// "order" is the channel numbering; other names are the rankings of the sort address (empty when
// unknown).
JNI(jintArray, getSort)(JNIEnv *env, jobject, jstring jname) {
    std::string name = cstr(env, jname);
    Lock l(M);
    if (name == "order") return intArray(env, orderIds());
    auto it = S.sorts.find(name);
    return intArray(env, it != S.sorts.end() ? it->second : std::vector<int>());
}

JNI(jstring, getSortType)(JNIEnv *env, jobject) {
    Lock l(M);
    return jstr(env, S.sortType);
}

JNI(void, setSortType)(JNIEnv *env, jobject thiz, jstring value) {
    {
        Lock l(M);
        std::string v = cstr(env, value);
        if (v.empty() || v.find_first_of(" \t\r\n") != std::string::npos) v = "order";
        if (v == S.sortType) return;
        S.sortType = v;
        buildList();
        saveState();
    }
    needMakeList(env, thiz, true);
}

JNI(void, updateSorts)(JNIEnv *env, jobject thiz) {
    std::string pack;
    {
        Lock l(M);
        pack = S.pack;
    }
    json j;
    if (!fetch(env, thiz, std::string(URL_SORT) + "?pack=" + urlEncode(pack), j)) {
        nativeError(env, thiz, false, "sort: no data");
        return;
    }
    bool rebuild;
    {
        Lock l(M);
        S.sorts = parseSorts(j);
        buildList();
        rebuild = S.sortType != "order";
    }
    if (rebuild) needMakeList(env, thiz, false);
}

JNI(jstring, getPackName)(JNIEnv *env, jobject) {
    Lock l(M);
    return jstr(env, S.pack);
}

JNI(jstring, getImagesUrl)(JNIEnv *env, jobject) {
    Lock l(M);
    return jstr(env, S.images);
}

// ---------- EPG ----------

// epgItems[0] gets the current programme, epgItems[1] the next one.
JNI(void, getEpg)(JNIEnv *env, jobject, jint id, jobjectArray epgItems) {
    if (!epgItems) return;
    Prog now, next;
    bool hasNow, hasNext;
    {
        Lock l(M);
        long long t = time(nullptr);
        const Prog *p = progAt(id, t), *n = progAfter(id, p ? p->stop - 1 : t);
        hasNow = p != nullptr;
        hasNext = n != nullptr;
        if (p) now = *p;
        if (n) next = *n;
    }
    jsize len = env->GetArrayLength(epgItems);
    if (len > 0) {
        jobject o = env->GetObjectArrayElement(epgItems, 0);
        fillItem(env, o, hasNow ? &now : nullptr, hasNext ? next.start : 0);
        if (o) env->DeleteLocalRef(o);
    }
    if (len > 1) {
        jobject o = env->GetObjectArrayElement(epgItems, 1);
        fillItem(env, o, hasNext ? &next : nullptr, 0);
        if (o) env->DeleteLocalRef(o);
    }
}

// All programmes that overlap the local calendar day containing ts, through the callback.
JNI(void, getEpgDay)(JNIEnv *env, jobject, jint id, jlong ts, jobject callback) {
    if (!callback) return;
    std::vector<Prog> progs;
    bool known;
    {
        Lock l(M);
        known = chan(id) != nullptr;
        time_t t = time_t(ts);
        struct tm tm;
        localtime_r(&t, &tm);
        tm.tm_hour = tm.tm_min = tm.tm_sec = 0;
        tm.tm_isdst = -1;
        long long from = mktime(&tm);
        tm.tm_mday += 1;
        tm.tm_isdst = -1;
        long long to = mktime(&tm);
        auto it = S.epg.find(id);
        if (it != S.epg.end())
            for (auto &p : it->second)
                if (p.stop > from && p.start < to) progs.push_back(p);
    }
    if (!known) {
        jstring msg = jstr(env, "unknown channel");
        callVoid(env, callback, "onError", "(ILjava/lang/String;)V", id, msg);
        env->DeleteLocalRef(msg);
        return;
    }
    jclass cls = env->FindClass("tv/zaltato/android/data/EpgItem");
    jmethodID ctor = env->GetMethodID(cls, "<init>", "(JJJLjava/lang/String;Ljava/lang/String;I[ILjava/lang/String;)V");
    jobjectArray arr = env->NewObjectArray(jsize(progs.size()), cls, nullptr);
    for (size_t i = 0; i < progs.size(); i++) {
        jobject o = newItem(env, cls, ctor, progs[i]);
        env->SetObjectArrayElement(arr, jsize(i), o);
        env->DeleteLocalRef(o);
    }
    callVoid(env, callback, "onSuccess", "(I[Ltv/zaltato/android/data/EpgItem;)V", id, arr);
    env->DeleteLocalRef(arr);
    env->DeleteLocalRef(cls);
}

// Fetches the EPG again; every channel is told (Data.onEpgUpdated) so it refreshes now/next.
JNI(void, updateEpg)(JNIEnv *env, jobject thiz) {
    std::string pack;
    {
        Lock l(M);
        pack = S.pack;
    }
    json j;
    if (!fetch(env, thiz, std::string(URL_EPG) + "?pack=" + urlEncode(pack), j)) {
        nativeError(env, thiz, false, "epg: no data");
        return;
    }
    std::vector<int> ids;
    bool filters;
    {
        Lock l(M);
        S.epg = parseEpg(j);
        buildList();
        ids = orderIds();
        filters = filtersActive();
    }
    for (int id : ids) callVoid(env, thiz, "onEpgUpdated", "(I)V", jint(id));
    if (filters) needMakeList(env, thiz, false);
}

// Called by Channel's EPG refresh with the current programme's old and new tags and genre. Genre
// and tag entries are counted from the EPG; a change is announced (1 = genres, 2 = tags), and a
// filtered list is rebuilt when the channel's programme changed.
JNI(void, updateEntry)(JNIEnv *env, jobject thiz, jint from, jintArray oldTags, jintArray newTags, jint oldGenre,
                       jint newGenre) {
    bool genres, tags, rebuild;
    {
        Lock l(M);
        if (!chan(from)) return;
        std::string g = genreSignature(), t = tagSignature();
        genres = g != S.pubGenres;
        tags = t != S.pubTags;
        S.pubGenres = g;
        S.pubTags = t;
        bool changed = oldGenre != newGenre || fromIntArray(env, oldTags) != fromIntArray(env, newTags);
        rebuild = filtersActive() && (changed || !S.search.empty());
    }
    if (genres) callVoid(env, thiz, "onUpdatedEntry", "(I)V", jint(1));
    if (tags) callVoid(env, thiz, "onUpdatedEntry", "(I)V", jint(2));
    if (rebuild) needMakeList(env, thiz, false);
}

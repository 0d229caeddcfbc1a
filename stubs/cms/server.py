#!/usr/bin/env python3
"""Stand-in for the Penang guide app's CMS (https://cms.backend.example), for runs and tests here.

Start:  python3 stubs/cms/server.py PORT      (PORT 0 picks a free port)
The first stdout line is "listening 127.0.0.1:PORT"; every request is logged to stderr in one line.
Python 3 standard library only. Nothing is canned: every reply is built at request time from the
plain files beside this script, which are re-read on every request (tests change content by
rewriting them; there is no admin endpoint).

Routes (GET and POST alike; the request body is JSON, anything else is read as {}):
  /index.php/protocol/<id>          content/<id>.json wrapped as
                                    {"AppData": {"last_updated_at": STAMP}, "Data": [...]}
  /index.php/pl/ecoupon/listAll     content/coupons.json with the live counts (see COUPONS below)
  /index.php/pl/ecoupon/download    issue a code           /index.php/pl/ecoupon/redeem  redeem it
  /pl/APP7                          record {imei, push_token}; replies {"AppData":{"status":"success"}}
  /files/<path>                     files/<path>, sent with Content-Length (images, PDFs)
  /files/zips/<name>.zip            a zip built now from the folder files/zips/<name>/, its tree as is
                                    (so the folder holds <Key>/<Key>.html); "<name>-<8 hex>.zip" is the
                                    same zip (the hex is a version tag, see {zip:NAME} below)
  anything else, or a missing content file / file / zip folder: 404.

Content files: JSON objects {"_comment": "...", "Data": [...]}. Keys starting with "_" are not
sent. "_http_status": 500 makes that protocol answer with that HTTP status (to try error paths).
In every string of Data:
  {base}       -> "http://" + the request's Host header (e.g. http://127.0.0.1:8765)
  {zip:NAME}   -> {base}/files/zips/NAME-<first 8 hex of a hash of the folder's files>.zip, so the
                  zip's file name (which the app uses as its cache folder) changes when the pages do.
STAMP (AppData.last_updated_at) is derived from a SHA-1 of the reply's Data after substitution,
written as a date "YYYY-MM-DD HH:MM:SS" (2026-01-01 plus the hash modulo one year). The app only
compares it for equality, so it changes whenever the content (or the host:port in its URLs) does.

About modules (1521085927; AboutActivity reads the cached reply): {"AppData": {"last_updated_at": STAMP}, "Data": [{"Module": one of
Before_You_Go | Accommodations | Penang_Weather | Culture_&_Religion | Transportation, "Title",
"Description", "Image" (URL or ""), "Link" (web URL or ""), "Video" (YouTube id or "")}, ...]}.

COUPONS: content/coupons.json holds each coupon with its starting "remaining" and "downloaded".
Codes issued since the server started are kept in memory (lost on restart) per promo_id:
  listAll   remaining = file remaining - issued, downloaded = file downloaded + issued (strings)
  download  body {parent_link_id (= promo_id), prefix, initial}: remaining > 0 -> a new code
            (the coupon's downloaded count + 1, 4 digits) and a random 6-character random_code;
            reply {"AppData": {"status": "success", "message": ""}, "Data": coupon + code,
            random_code, updated_at}. Exhausted or unknown -> {"AppData": {"status": "error",
            "message": ["..."]}} (HTTP 200, as eCouponContentActivity expects).
  redeem    body {parent_link_id, prefix, initial, code}: marks that issued code redeemed ->
            status "success"; unknown or already redeemed code -> status "error", message [..].
"""
import hashlib
import io
import json
import os
import random
import re
import string
import sys
import threading
import time
import urllib.parse
import zipfile
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CONTENT = os.path.join(HERE, "content")
FILES = os.path.join(HERE, "files")
ZIPS = os.path.join(FILES, "zips")

# The protocols the app asks for (POST /index.php/protocol/<id>), each kept in content/<id>.json.
PROTOCOLS = {
    "1436865260": "useful contacts", "1436759540": "top 5", "1436866900": "POI sub-categories",
    "1436866062": "POI", "1436341010": "about Penang", "1521085927": "about modules",
    "1436324488": "events", "1436406230": "event categories", "1436841979": "getting around",
    "1604039865": "contact us", "1604287466": "brochures", "1606107923": "social",
    "1458788757": "coupon categories",
}
TYPES = {".png": "image/png", ".jpg": "image/jpeg", ".pdf": "application/pdf",
         ".html": "text/html; charset=utf-8", ".zip": "application/zip", ".json": "application/json"}

LOCK = threading.Lock()
ISSUED = {}   # promo_id -> [{"prefix", "initial", "code", "random_code", "updated_at", "redeemed"}]
TOKENS = {}   # imei -> push token (APP7)


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def load(name):
    """content/<name>.json as a dict, or None when the file is missing."""
    try:
        with open(os.path.join(CONTENT, name + ".json"), encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return None


def folder_files(folder):
    """(path inside the zip, full path) of every file under folder, sorted."""
    found = []
    for root, dirs, names in os.walk(folder):
        dirs.sort()
        for n in sorted(names):
            full = os.path.join(root, n)
            found.append((os.path.relpath(full, folder).replace(os.sep, "/"), full))
    return found


def zip_url(name, base):
    folder = os.path.join(ZIPS, name)
    if not os.path.isdir(folder):
        return "%s/files/zips/%s.zip" % (base, name)  # the server answers 404 for it
    h = hashlib.sha1()
    for rel, full in folder_files(folder):
        h.update(rel.encode())
        with open(full, "rb") as f:
            h.update(f.read())
    return "%s/files/zips/%s-%s.zip" % (base, name, h.hexdigest()[:8])


def expand(value, base):
    """Replace {zip:NAME} and {base} in every string of value; drop keys starting with "_"."""
    if isinstance(value, str):
        value = re.sub(r"\{zip:([^}]+)\}", lambda m: zip_url(m.group(1), base), value)
        return value.replace("{base}", base)
    if isinstance(value, list):
        return [expand(v, base) for v in value]
    if isinstance(value, dict):
        return {k: expand(v, base) for k, v in value.items() if not k.startswith("_")}
    return value


def stamp(data):
    digest = hashlib.sha1(json.dumps(data, sort_keys=True).encode()).hexdigest()
    moment = datetime(2026, 1, 1) + timedelta(seconds=int(digest[:8], 16) % (365 * 86400))
    return moment.strftime("%Y-%m-%d %H:%M:%S")


def build_zip(folder):
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
        dirs = set()
        for rel, full in folder_files(folder):
            parts = rel.split("/")[:-1]
            for i in range(1, len(parts) + 1):  # directory entries first, for simple unzippers
                d = "/".join(parts[:i]) + "/"
                if d not in dirs:
                    dirs.add(d)
                    z.writestr(zipfile.ZipInfo(d, (2026, 1, 1, 0, 0, 0)), b"")
            z.write(full, rel)
    return out.getvalue()


# ---------------------------------------------------------------- coupons

def coupon_view(c):
    """A coupon from coupons.json with remaining/downloaded counted against the issued codes."""
    issued = len(ISSUED.get(str(c.get("promo_id")), []))
    view = dict(c)
    view["remaining"] = str(max(0, int(c.get("remaining", 0)) - issued))
    view["downloaded"] = str(int(c.get("downloaded", 0)) + issued)
    return view


def coupons(base):
    content = load("coupons") or {"Data": []}
    return [coupon_view(c) for c in expand(content["Data"], base)]


def error(*messages):
    return {"AppData": {"status": "error", "message": list(messages)}}


def find_coupon(base, body):
    for c in coupons(base):
        if str(c.get("promo_id")) == str(body.get("parent_link_id")) and \
                str(c.get("prefix")) == str(body.get("prefix", c.get("prefix"))) and \
                str(c.get("initial")) == str(body.get("initial", c.get("initial"))):
            return c
    return None


def download(base, body):
    with LOCK:
        c = find_coupon(base, body)
        if c is None:
            return error("This e-coupon could not be found.")
        if int(c["remaining"]) <= 0:
            return error("Sorry, all of these e-coupons have been downloaded.")
        issued = ISSUED.setdefault(str(c["promo_id"]), [])
        number = int(c["downloaded"]) + 1
        while any(i["code"] == "%04d" % number for i in issued):  # unique even if the file changed
            number += 1
        code = {"prefix": c["prefix"], "initial": c["initial"], "code": "%04d" % number,
                "random_code": "".join(random.choice(string.ascii_uppercase + string.digits) for _ in range(6)),
                "updated_at": now(), "redeemed": False}
        issued.append(code)
        data = dict(c)  # c already counts the earlier codes; count the new one too
        data["remaining"] = str(int(c["remaining"]) - 1)
        data["downloaded"] = str(int(c["downloaded"]) + 1)
        data.update({k: code[k] for k in ("code", "random_code", "updated_at")})
        return {"AppData": {"status": "success", "message": ""}, "Data": data}


def redeem(body):
    with LOCK:
        for code in ISSUED.get(str(body.get("parent_link_id")), []):
            if code["code"] == str(body.get("code")) and code["prefix"] == str(body.get("prefix", code["prefix"])) \
                    and code["initial"] == str(body.get("initial", code["initial"])):
                if code["redeemed"]:
                    return error("This e-coupon has already been redeemed.")
                code["redeemed"] = now()
                return {"AppData": {"status": "success", "message": "e-Coupon redeemed."},
                        "Data": {"promo_id": str(body.get("parent_link_id")), "code": code["code"],
                                 "redeemed_at": code["redeemed"]}}
        return error("This e-coupon code is not valid.")


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    server_version = "PenangCMSStandIn/1.0"

    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        self.handle_any()

    def log_message(self, fmt, *args):  # the one-line log is written by send()
        pass

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            raw = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    break
                raw += self.rfile.read(size)
                self.rfile.readline()
        else:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        text = raw.decode("utf-8", "replace").strip()
        try:
            body = json.loads(text)
            return body if isinstance(body, dict) else {}
        except ValueError:
            form = urllib.parse.parse_qs(text)
            return {k: v[0] for k, v in form.items()}

    def send(self, status, payload, ctype="application/json; charset=utf-8", note=""):
        if not isinstance(payload, bytes):
            payload = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)
        sys.stderr.write("%s %s %d %d%s\n" % (self.command, self.path, status, len(payload), note))
        sys.stderr.flush()

    def handle_any(self):
        host = self.headers.get("Host", "")
        if not re.fullmatch(r"[A-Za-z0-9.\-]+(:\d+)?|\[[0-9a-fA-F:]+\](:\d+)?", host):
            host = "127.0.0.1:%d" % self.server.server_address[1]
        base = "http://" + host
        path = urllib.parse.urlsplit(self.path).path
        body = self.read_body()
        try:
            self.route(path, base, body)
        except Exception as e:  # a broken content file, for example
            self.send(500, {"AppData": {"status": "error", "message": [str(e)]}}, note=" (%r)" % e)

    def route(self, path, base, body):
        m = re.fullmatch(r"/index\.php/protocol/(\d+)/?", path)
        if m and m.group(1) in PROTOCOLS:
            content = load(m.group(1))
            if content is None:
                return self.send(404, {"error": "no content file for " + m.group(1)})
            if content.get("_http_status"):
                return self.send(int(content["_http_status"]), {"error": "set by the content file"})
            data = expand(content.get("Data", []), base)
            return self.send(200, {"AppData": {"last_updated_at": stamp(data)}, "Data": data},
                             note=" (%s)" % PROTOCOLS[m.group(1)])
        if path == "/index.php/pl/ecoupon/listAll":
            data = coupons(base)
            return self.send(200, {"AppData": {"status": "success", "last_updated_at": stamp(data)},
                                   "Data": data})
        if path == "/index.php/pl/ecoupon/download":
            reply = download(base, body)
            return self.send(200, reply, note=" (%s %s)" % (reply["AppData"]["status"],
                                                           reply.get("Data", {}).get("code", "")))
        if path == "/index.php/pl/ecoupon/redeem":
            reply = redeem(body)
            return self.send(200, reply, note=" (%s)" % reply["AppData"]["status"])
        if path == "/pl/APP7":
            with LOCK:
                TOKENS[str(body.get("imei", ""))] = str(body.get("push_token", ""))
            return self.send(200, {"AppData": {"status": "success", "message": "Token registered."}},
                             note=" (token for %s)" % body.get("imei", "?"))
        if path.startswith("/files/"):
            return self.send_file(urllib.parse.unquote(path[len("/files/"):]))
        self.send(404, {"error": "unknown path"})

    def send_file(self, rel):
        full = os.path.realpath(os.path.join(FILES, rel))
        if not full.startswith(os.path.realpath(FILES) + os.sep):
            return self.send(404, {"error": "outside files/"})
        m = re.fullmatch(r"zips/([^/]+?)(-[0-9a-f]{8})?\.zip", rel)
        if m and os.path.isdir(os.path.join(ZIPS, m.group(1))):
            return self.send(200, build_zip(os.path.join(ZIPS, m.group(1))), TYPES[".zip"])
        if not os.path.isfile(full):
            return self.send(404, {"error": "no such file"})
        with open(full, "rb") as f:
            data = f.read()
        self.send(200, data, TYPES.get(os.path.splitext(full)[1].lower(), "application/octet-stream"))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("listening 127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

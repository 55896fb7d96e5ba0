"""Stand-in for the app's server and the operator-mapping service, for local runs and tests; not the real service.

Start:  python3 stubs/server.py PORT [--version-code N] [--version-name NAME] [--force-update t|f]
        (defaults: version code 1, name "1.4", force "f"). Listens on 127.0.0.1 only; stop with SIGTERM/Ctrl-C.

App API (JSON bodies): POST /block-number, /mark-genuine, /number-status, /save-number, /upload-contacts;
GET /force-update?platform=android. Operator-mapping service: POST /operator-mapping {serviceNumber, productCode},
answered from operator_prefixes.csv (next to this file) by the longest matching leading prefix.
Everything is kept in memory, keyed by the number's last ten digits.
"""
import argparse, csv, itertools, json, os, re, signal, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

PREFIX_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "operator_prefixes.csv")
LOCK = threading.Lock()
NUMBERS = {}  # last ten digits -> {"reports": {device: (seq, category, subType, name)}, "genuine": {device: (seq, name)}, "saved": dict|None}
SEQ = itertools.count(1)  # recency order of reports and marks
CONTACTS = {}  # device -> its last uploaded [{"name", "number"}]


class BadRequest(Exception):
    pass


def load_prefixes(path=PREFIX_FILE):
    with open(path, newline="", encoding="utf-8") as f:
        return {r["prefix"].strip(): r for r in csv.DictReader(f)}


PREFIXES = load_prefixes()  # prefix -> csv row


def key_of(value):
    digits = re.sub(r"\D", "", str(value or ""))
    if not digits:
        raise BadRequest("number has no digits")
    return digits[-10:]


def entry(key):  # call with LOCK held
    return NUMBERS.setdefault(key, {"reports": {}, "genuine": {}, "saved": None})


def given(value):
    return isinstance(value, str) and value.strip() not in ("", "-")


def block_number(body):
    category = str(body["callType"]).strip()
    if category.startswith("Likely "):
        category = category[len("Likely "):].strip()
    if not category:
        raise BadRequest("callType is empty")
    device = str(body.get("deviceId") or "")
    with LOCK:
        e = entry(key_of(body["number"]))
        e["reports"][device] = (next(SEQ), category, body.get("subType"), body.get("name"))
        e["genuine"].pop(device, None)
    return {"status": "success"}


def mark_genuine(body):
    device = str(body.get("deviceId") or "")
    with LOCK:
        e = entry(key_of(body["number"]))
        e["reports"].pop(device, None)
        e["genuine"][device] = (next(SEQ), body.get("name"))
    return {"status": "success"}


def number_status(body):
    key = key_of(body["number"])
    with LOCK:
        e = NUMBERS.get(key)
        reports = sorted(e["reports"].values()) if e else []
        marks = sorted(e["genuine"].values()) if e else []
        saved = bool(e and e["saved"] is not None)
    if reports:
        counts, last_seq = {}, {}
        for seq, cat, _sub, _name in reports:
            counts[cat] = counts.get(cat, 0) + 1
            last_seq[cat] = seq
        top = max(counts, key=lambda c: (counts[c], last_seq[c]))
        names = [r[3] for r in reports if given(r[3])]
        return {"category": "Likely " + top, "name": names[-1].strip() if names else "-",
                "categories": {c: {"status": c, "count": str(n)} for c, n in counts.items()}}
    if marks:
        names = [m[1] for m in marks if given(m[1])]
        return {"category": "Likely Genuine", "name": names[-1].strip() if names else "-", "categories": {}}
    return {"category": "-" if saved else "Likely Spam", "name": "-", "categories": {}}


def save_number(body):
    details = body.get("details")
    if details is not None and not isinstance(details, dict):
        raise BadRequest("details must be an object")
    with LOCK:
        entry(key_of(body["number"]))["saved"] = dict(details or {})
    return {"status": "success"}


def upload_contacts(body):
    contacts = body["contacts"]
    if not isinstance(contacts, list) or not all(isinstance(c, dict) and given(c.get("number")) for c in contacts):
        raise BadRequest("contacts must be a list of objects with a number")
    with LOCK:
        CONTACTS[str(body.get("deviceId") or "")] = [{"name": c.get("name"), "number": c["number"]} for c in contacts]
    return {"status": "success"}


def operator_mapping(body):
    digits = key_of(body["serviceNumber"])
    hits = [p for p in PREFIXES if p and digits.startswith(p)]
    if not hits:
        return {"data": None}
    row = PREFIXES[max(hits, key=len)]
    return {"data": {"circleId": int(row["circleId"]), "operatorId": int(row["operatorId"]),
                     "productCode": body.get("productCode"), "productType": row["productType"]}}


POSTS = {  # path -> (handler, required fields)
    "/block-number": (block_number, ("number", "callType")),
    "/mark-genuine": (mark_genuine, ("number",)),
    "/number-status": (number_status, ("number",)),
    "/save-number": (save_number, ("number",)),
    "/upload-contacts": (upload_contacts, ("contacts",)),
    "/operator-mapping": (operator_mapping, ("serviceNumber",)),
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send_json(self, code, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if urlsplit(self.path).path != "/force-update":
            return self.send_json(404, {"status": "error", "message": "not found"})
        a = self.server.args
        self.send_json(200, {"versionCode": str(a.version_code), "versionName": a.version_name,
                             "forceUpdate": a.force_update})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        route = POSTS.get(urlsplit(self.path).path)
        if route is None:
            return self.send_json(404, {"status": "error", "message": "not found"})
        func, required = route
        try:
            try:
                body = json.loads(raw.decode("utf-8"))
            except (UnicodeDecodeError, ValueError):
                raise BadRequest("body is not valid JSON")
            if not isinstance(body, dict):
                raise BadRequest("body must be a JSON object")
            missing = [f for f in required if body.get(f) in (None, "")]
            if missing:
                raise BadRequest("missing field(s): " + ", ".join(missing))
            self.send_json(200, func(body))
        except BadRequest as err:
            self.send_json(400, {"status": "error", "message": str(err)})

    def log_request(self, code="-", size="-"):
        sys.stderr.write(f"stub: {self.command} {self.path} {code}\n")


def main():
    for sig in (signal.SIGTERM, signal.SIGINT):  # SIGINT too: it is ignored in background jobs otherwise
        signal.signal(sig, lambda *_: sys.exit(0))
    p = argparse.ArgumentParser(description="Stand-in server (see module docstring).")
    p.add_argument("port", type=int)
    p.add_argument("--version-code", type=int, default=1)
    p.add_argument("--version-name", default="1.4")
    p.add_argument("--force-update", choices=("t", "f"), default="f")
    args = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.args = args
    sys.stderr.write(f"stub: listening on 127.0.0.1:{args.port}\n")
    try:
        server.serve_forever()
    finally:
        server.server_close()
        sys.stderr.write("stub: stopped\n")


if __name__ == "__main__":
    main()

# Stand-in for the app's server (shop.example, api.example, merchant-api.example), for running and
# testing the app here. Every reply is computed from the request and stubs/data.json.
# Usage: python3 server.py <cert.pem> <key.pem> [port]; it listens on 127.0.0.1 over HTTPS.
import datetime
import json
import os
import secrets
import ssl
import sys
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
FILES = os.path.join(HERE, "files")
PAGE = 20
sessions = {}  # auth token -> account id, until logout
lock = threading.Lock()


def find_account(username):
    username = (username or "").strip().lower()
    for account in DATA["accounts"]:
        if username in (account["user_email"].lower(), account["user_phone"]):
            return account
    return None


def bill_date(bill):
    day = datetime.date.today() - datetime.timedelta(days=bill["days_ago"])
    return day.isoformat() + " " + bill["time"]


def stored_file(file_path):
    path = os.path.join(FILES, os.path.basename(file_path))
    return path if os.path.isfile(path) else None


def file_info(file):
    path = stored_file(file["file_path"])
    info = {key: file[key] for key in ("unique_name", "file_name", "file_extension", "mime_type", "file_path", "upload_status")}
    info["size"] = str(os.path.getsize(path)) if path else "0"
    return info


def page(bills, since, order):
    """Bills after (ids above since) or before (ids below) since, newest first, at most PAGE."""
    since = int(since or 0)
    chosen = [b for b in bills if (b["id"] > since if order == "after" else b["id"] < since)]
    return sorted(chosen, key=lambda b: b["id"], reverse=True)[:PAGE]


def synced_bill(bill):
    return {"id": bill["id"], "user_id": bill["user_id"], "user_phone": bill["user_phone"], "user_name": bill["user_name"],
            "bill_amount": bill["bill_amount"], "bill_date": bill_date(bill), "description": bill["description"],
            "files": [file_info(bill["file"])] if bill["file"] else []}


def posted_bill(bill):
    post_data = {"merchant_id": bill["merchant_id"], "description": bill["description"], "bill_amount": bill["bill_amount"],
                 "files": [{"BfContentRepository": file_info(bill["file"])}] if bill["file"] else []}
    return {"id": bill["id"], "user_phone": bill["user_phone"], "date_added": bill_date(bill), "post_data": json.dumps(post_data)}


def login(form):
    account = find_account(form.get("LoginForm[username]"))
    if account is None:
        return {"error": True, "response": 9, "message": "User does not exist. Please sign up."}
    if form.get("LoginForm[password]") != account["password"]:
        return {"error": True, "response": 7, "message": "Incorrect password. Please try again."}
    if account["status"] != "active":
        return {"error": True, "response": 5, "message": "Your account is deactivated. Contact us."}
    token = secrets.token_hex(16)
    if account["user_email_verified"] != "y":
        return {"error": True, "response": 8, "auth_token": token,
                "message": "Please verify your email address using the link we sent you."}
    with lock:
        sessions[token] = account["id"]
    user = {key: value for key, value in account.items() if key != "password"}
    user["token"] = secrets.token_hex(8)
    return {"error": False, "response": 6, "auth_token": token, "userInfo": user}


def fetch_bills(body):
    with lock:
        merchant = sessions.get(body.get("auth_token"))
    if merchant is None or body.get("mode") != "fetch":
        return {"error": True, "response": 4, "message": "Invalid auth token"}
    bills = page([b for b in DATA["bills"] if b["merchant_id"] == merchant], body.get("bill_id"), body.get("order"))
    posted = page([b for b in DATA["posted_bills"] if b["merchant_id"] == merchant],
                  body.get("last_temp_bill_id"), body.get("temp_order"))
    return {"error": False, "response": 30 if bills or posted else 31,
            "billInfo": [synced_bill(b) for b in bills], "tempBills": [posted_bill(b) for b in posted]}


def forgot_password(form):
    username = form.get("username", "")
    account = find_account(username)
    if account is None:
        return {"error": True, "response": 53, "message": "Username does not exist."}
    if account["status"] != "active":
        return {"error": True, "response": 48, "message": "Your account is deactivated."}
    token = secrets.token_hex(16)
    if account["is_merchant"] != "y":
        return {"error": True, "response": 47, "user_email": account["user_email"], "auth_token": token}
    if username.strip().lower() == account["user_email"].lower():
        return {"error": False, "response": 46, "user_email": account["user_email"], "auth_token": token,
                "message": "OTP sent to your email"}
    return {"error": False, "response": 87, "auth_token": token}


def logout(form):
    with lock:
        ended = sessions.pop(form.get("auth_token"), None)
    if ended is None:
        return {"error": True, "response": 4, "message": "Invalid auth token"}
    return {"error": False, "response": 1, "message": "Logged out"}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, content_type="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        form = dict(urllib.parse.parse_qsl(raw))
        path = urllib.parse.urlparse(self.path).path
        if path == "/api/login":
            result = login(form)
        elif path == "/m-api/bill":
            result = fetch_bills(json.loads(raw or "{}"))
        elif path == "/api/forgot-password":
            result = forgot_password(form)
        elif path == "/api/logout":
            result = logout(form)
        elif path == "/m-api/get-file-path":
            file_path = json.loads(raw or "{}").get("file_path") or ""
            if not stored_file(file_path):
                return self.reply(500, b'{"error": true, "response": 500}')
            url = "https://%s/download/%s" % (self.headers.get("Host"), urllib.parse.quote(file_path))
            result = {"error": False, "response": 76, "url": url}
        else:
            return self.reply(404, b'{"error": true, "response": 404}')
        self.reply(200, json.dumps(result).encode("utf-8"))

    def do_GET(self):
        path = urllib.parse.unquote(urllib.parse.urlparse(self.path).path)
        stored = path.startswith("/download/") and stored_file(path[len("/download/"):])
        if not stored:
            return self.reply(404, b"")
        with open(stored, "rb") as f:
            self.reply(200, f.read(), "application/octet-stream")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[3]) if len(sys.argv) > 3 else 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()

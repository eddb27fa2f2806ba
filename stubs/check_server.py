#!/usr/bin/env python3
"""Stand-in for the app's own server, which can't be had here (see README).

Answers the two calls of ProverkaApi on 127.0.0.1:<port>:
  POST /wp-json/dorvelio/v1/check-qr  {"qr": "t=...&s=...&fn=...&i=...&fp=...&n=1", "save_to_db", "app_token"}
  POST /wp-json/dorvelio/v1/check     {"fiscalDriveNumber", "fiscalDocumentNumber", "fiscalSign", "sum", "date", "time", "operationType"}
It finds the receipt in receipts.json (beside this file) whose fn, fd and fp match the request,
checks that its sum and date agree, and answers {"ok": true, ...that receipt...}; otherwise
{"ok": false, "message": "..."}.
usage: python3 stubs/check_server.py PORT
"""
import json
import os
import sys
from decimal import Decimal, InvalidOperation
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "receipts.json")


def receipt_of(entry):
    return entry.get("ticket", {}).get("document", {}).get("receipt", entry)


def kopecks(value):
    """An integer is kopecks; a string with a decimal point is roubles."""
    if isinstance(value, int):
        return value
    text = str(value).replace(" ", "").replace(",", ".")
    return int(Decimal(text) * 100) if "." in text else int(text)


def minute(text):
    """'2026-08-09T14:30:00', '20260809T1430' or '2026-08-09 14:30' -> '202608091430'."""
    digits = "".join(c for c in str(text) if c.isdigit())
    return digits[:12] if len(digits) >= 12 else None


def request_of(path, body):
    """(fn, fd, fp, sum in kopecks, minute) from either call, or None when malformed."""
    if path.endswith("/check-qr"):
        qr = dict(parse_qsl(str(body.get("qr", "")).strip()))
        fields = qr.get("fn"), qr.get("i"), qr.get("fp"), qr.get("s"), qr.get("t")
    else:
        fields = (body.get("fiscalDriveNumber"), body.get("fiscalDocumentNumber"), body.get("fiscalSign"),
                  body.get("sum"), "%s %s" % (body.get("date"), body.get("time")))
    if any(f in (None, "") for f in fields):
        return None
    try:
        total = kopecks(fields[3])
    except (InvalidOperation, ValueError):
        return None
    when = minute(fields[4])
    return (str(fields[0]), str(fields[1]), str(fields[2]), total, when) if when else None


def answer(path, body):
    request = request_of(path, body)
    if request is None:
        return {"ok": False, "message": "Неверный запрос: нужны fn, i, fp, s и t"}
    with open(DATA, encoding="utf-8") as f:
        entries = json.load(f)
    for entry in entries:
        r = receipt_of(entry)
        if (str(r.get("fiscalDriveNumber")), str(r.get("fiscalDocumentNumber")), str(r.get("fiscalSign"))) != request[:3]:
            continue
        if kopecks(r.get("totalSum")) != request[3]:
            return {"ok": False, "message": "Сумма чека не совпадает"}
        if minute(r.get("dateTime")) != request[4]:
            return {"ok": False, "message": "Дата чека не совпадает"}
        return dict({"ok": True, "message": "Чек найден"}, **entry)
    return {"ok": False, "message": "Чек не найден"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if not self.path.endswith(("/wp-json/dorvelio/v1/check-qr", "/wp-json/dorvelio/v1/check")):
            self.send_error(404)
            return
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            reply = answer(self.path, body if isinstance(body, dict) else {})
        except json.JSONDecodeError:
            reply = {"ok": False, "message": "Неверный JSON запроса"}
        data = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()

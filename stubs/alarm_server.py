#!/usr/bin/env python3
"""Stand-in for the door alarm's cloud service, which can't be had here.

One process, all state in memory: users, tokens, links of users to boxes (master from linkdev*,
slave from grant), alarm settings, deskeys and logs. What only a box could report (voltage,
state, hw status, report time, vendor, device type, its log records) and the published app
version come from the data file given on the command line (stubs/boxes.json is an example); box
facts are read anew from it on each request, so a run can change them, and the log records are
read once at start and then removed through the API.

The API answers under /api/v1.5/app on the API port (8585); the version file is
/update/alertor_version.json on the update port (8080). Every answer is HTTP 200 with a JSON
body: {"status": "ok", ...} or {"errcode": N, "errmsg": "..."}.

    python3 stubs/alarm_server.py stubs/boxes.json [--host 127.0.0.1] [--api-port 8585] [--update-port 8080]
"""
import argparse
import datetime
import json
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlparse

API = "/api/v1.5/app"
WRONG_LOGIN = "用户名或密码不正确"
TIME_FORMAT = "%Y-%m-%d %H:%M:%S"
KEEP_DAYS = {"month": 30, "week": 7}


class Refused(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


class Service:
    def __init__(self, data_path):
        self.data_path = data_path
        self.users = {}     # name -> password
        self.tokens = {}    # token -> name
        self.links = {}     # (name, sn) -> {"nickname", "authorization"}
        self.alarms = {}    # sn -> {"sound", "allowsend", "openalarm", "alarmtime"}
        self.deskeys = {}   # sn -> {number: deskey}
        self.logs = {sn: list(box.get("logs", [])) for sn, box in self.data()["boxes"].items()}
        self.lock = threading.Lock()

    def data(self):
        with open(self.data_path, encoding="utf-8") as f:
            return json.load(f)

    def box(self, sn):
        box = self.data()["boxes"].get(sn)
        if box is None:
            raise Refused(404, "box not exist")
        return box

    def user(self, token):
        if token not in self.tokens:
            raise Refused(403, "invalid access_token")
        return self.tokens[token]

    def link(self, token, sn, master=False):
        name = self.user(token)
        link = self.links.get((name, sn))
        if link is None:
            raise Refused(401, "box not linked")
        if master and link["authorization"] != "master":
            raise Refused(403, "only the master may do this")
        return name, link

    # POST /users/...
    def register(self, q):
        if q["username"] in self.users:
            raise Refused(409, "user exists")
        self.users[q["username"]] = q["password"]
        return {"message": "registered"}

    def login(self, q):
        if self.users.get(q["username"]) != q["password"]:
            raise Refused(400, WRONG_LOGIN)
        token = uuid.uuid4().hex
        self.tokens[token] = q["username"]
        return {"token": token}

    def update(self, q):
        self.users[self.user(q["access_token"])] = q["password"]
        return {"message": "updated"}

    def linkdev(self, q):
        name = self.user(q["access_token"])
        sn = q["sn"]
        self.box(sn)
        for (other, linked_sn), link in self.links.items():
            if linked_sn == sn and other != name and link["authorization"] == "master":
                raise Refused(403, "box linked by another user")
        nickname = unquote_plus(q["nickname"]) if "nickname" in q else sn
        self.links[(name, sn)] = {"nickname": nickname, "authorization": "master"}
        return {"message": "linked"}

    def linksync(self, q):
        name = self.user(q["access_token"])
        boxes = [{"sn": sn, "nickname": link["nickname"], "authorization": link["authorization"]}
                 for (owner, sn), link in self.links.items() if owner == name]
        return {"message": boxes}

    def linkupdate(self, q):
        self.link(q["access_token"], q["sn"])[1]["nickname"] = unquote_plus(q["nickname"])
        return {"message": "updated"}

    def grant(self, q):
        self.link(q["access_token"], q["sn"], master=True)
        if q["username"] not in self.users:
            raise Refused(404, "user not exists")
        self.links[(q["username"], q["sn"])] = {"nickname": unquote_plus(q["nickname"]), "authorization": "slave"}
        return {"message": "granted"}

    def delinkdev(self, q):
        name, _ = self.link(q["access_token"], q["sn"])
        del self.links[(name, q["sn"])]
        return {"message": "unlinked"}

    def setalarm(self, q):
        self.link(q["access_token"], q["sn"])
        self.alarms[q["sn"]] = {"sound": q["sound"], "allowsend": q["allowsend"],
                                "openalarm": q["openalarm"], "alarmtime": q["alarm_time"]}
        return {}

    # POST /deskeys/...
    def deskeys_upload(self, q):
        self.link(q["access_token"], q["sn"], master=True)
        self.deskeys[q["sn"]] = {k["number"]: k["deskey"] for k in q["deskeys"]}
        return {"message": "uploaded"}

    def deskeys_confirm(self, q):
        self.link(q["access_token"], q["sn"], master=True)
        uploaded = self.deskeys.get(q["sn"], {}).get(1)
        # Base64 compared without its '=' padding.
        if uploaded is None or uploaded.rstrip("=") != q["deskey"].rstrip("="):
            raise Refused(406, "deskey mismatch")
        return {}

    # POST /log/...
    def log_remove(self, q):
        self.link(q["access_token"], q["sn"])
        records = self.logs.setdefault(q["sn"], [])
        for record in records:
            if str(record["id"]) == q["id"] and record["type"] == q["type"]:
                records.remove(record)
                return {"message": "removed"}
        raise Refused(404, "log not exist")

    def log_allremove(self, q):
        self.link(q["access_token"], q["sn"])
        kind = q["type"]
        if kind == "all":
            self.logs[q["sn"]] = []
        elif kind in KEEP_DAYS:
            since = datetime.datetime.now() - datetime.timedelta(days=KEEP_DAYS[kind])
            self.logs[q["sn"]] = [r for r in self.logs.get(q["sn"], [])
                                  if datetime.datetime.strptime(r["time"], TIME_FORMAT) >= since]
        else:
            raise Refused(400, "unknown type")
        return {"message": "removed"}

    # GET
    def get(self, path, token):
        parts = path.split("/")
        if path == "/users/logout":
            self.user(token)
            del self.tokens[token]
            return {}
        if path == "/helper/timeinfo":
            self.user(token)
            return {"datetime": datetime.datetime.now().strftime("%Y/%m/%d %H:%M:%S")}
        if len(parts) == 4 and parts[1] == "vendor" and parts[3] == "info":
            vendor = self.data().get("vendors", {}).get(parts[2])
            if vendor is None:
                raise Refused(404, "vendor not exist")
            return {"logourl": vendor["logourl"]}
        if len(parts) != 3:
            raise Refused(404, "not found")
        kind, sn = parts[1], parts[2]
        self.link(token, sn)
        box = self.box(sn)
        if kind == "boxstatus":
            alarm = self.alarms.get(sn, {"sound": 1, "allowsend": 1, "alarmtime": ""})
            return {"voltage": box["voltage"], "maxvolt": box["maxvolt"], "minvolt": box["minvolt"],
                    "sound": alarm["sound"], "allowsend": alarm["allowsend"], "alarmtime": alarm["alarmtime"],
                    "hw_status": box["hw_status"], "reporttime": box["reporttime"]}
        if kind == "boxstate":
            return {"state": box["state"]}
        if kind == "boxinfo":
            return {"vendor_id": box["vendor_id"], "dev_type": box["dev_type"]}
        if kind == "log":
            return {"message": self.logs.get(sn, [])}
        raise Refused(404, "not found")


POSTS = {
    "/users/register": Service.register, "/users/login": Service.login, "/users/update": Service.update,
    "/users/linkdev": Service.linkdev, "/users/linkdev2": Service.linkdev, "/users/linkdev3": Service.linkdev,
    "/users/linksync": Service.linksync, "/users/linkupdate": Service.linkupdate, "/users/grant": Service.grant,
    "/users/delinkdev": Service.delinkdev, "/users/setalarm": Service.setalarm,
    "/deskeys/upload": Service.deskeys_upload, "/deskeys/confirm": Service.deskeys_confirm,
    "/log/remove": Service.log_remove, "/log/allremove": Service.log_allremove,
}


def handler(service, updates):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, call):
            try:
                with service.lock:
                    body = dict(call(), status="ok")
            except Refused as e:
                body = {"errcode": e.code, "errmsg": e.msg}
            except (KeyError, ValueError, TypeError) as e:
                body = {"errcode": 400, "errmsg": "bad request: %s" % e}
            data = json.dumps(body).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            url = urlparse(self.path)
            if updates:
                if url.path != "/update/alertor_version.json":
                    return self.send_error(404)
                return self.answer(lambda: {"version": service.data()["version"]})
            token = parse_qs(url.query).get("access_token", [""])[0]
            self.answer(lambda: service.get(url.path[len(API):], token))

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            call = POSTS.get(urlparse(self.path).path[len(API):])
            if updates or call is None:
                return self.send_error(404)
            self.answer(lambda: call(service, json.loads(body)))

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("data")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--api-port", type=int, default=8585)
    parser.add_argument("--update-port", type=int, default=8080)
    args = parser.parse_args()
    service = Service(args.data)
    servers = [ThreadingHTTPServer((args.host, args.api_port), handler(service, False)),
               ThreadingHTTPServer((args.host, args.update_port), handler(service, True))]
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("alarm service stand-in on %s:%d and :%d" % (args.host, args.api_port, args.update_port), flush=True)
    servers[0].serve_forever()


if __name__ == "__main__":
    main()

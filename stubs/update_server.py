#!/usr/bin/env python3
"""Stand-in for the update server that the watchdog asks for SuperBox's newest version.
POST /ApiService/Download runs the posted SQL on tb_Version (loaded from tb_Version.sql) and answers
the rows as a JSON array of objects; GET serves the update packages in packages/.
Usage: python3 update_server.py PORT"""
import http.server, json, os, sqlite3, sys

HERE = os.path.dirname(os.path.abspath(__file__))
db = sqlite3.connect(":memory:", check_same_thread=False)
db.row_factory = sqlite3.Row
with open(os.path.join(HERE, "tb_Version.sql"), encoding="utf-8") as f:
    db.executescript(f.read())


class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=os.path.join(HERE, "packages"), **kwargs)

    def do_POST(self):
        if self.path != "/ApiService/Download":
            return self.send_error(404)
        sql = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        try:
            body = json.dumps([dict(row) for row in db.execute(sql)]).encode("utf-8")
        except sqlite3.Error as e:
            return self.send_error(400, str(e))
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()

"""Stands in for the app's back end server, for local runs and tests.

Serves every URL path the app names (whatever the Host header), keeps its state in
memory, and computes every reply from what it is sent; nothing is canned. Course
content comes from content.json next to this file.

Run: python3 stubs/server.py [--port N]   (default 8765; 0 = a free port)
The one stdout line is "Serving on http://127.0.0.1:PORT"; requests are not logged.
"""
import argparse
import json
import os
import re
import secrets
import signal
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "content.json"), encoding="utf-8") as f:
    CHAPTERS = json.load(f)["chapters"]
CHAPTER_BY_URI = {c["resource_uri"]: c for c in CHAPTERS}
QUESTION_BY_URI = {q["resource_uri"]: q for c in CHAPTERS for q in c["questions"]}

PROFILE_KEYS = ("email", "first_name", "last_name", "avatar", "hometown", "high_school",
                "zip_code", "gender", "grade", "gpa", "family_income", "SAT_test_date")
SECTION_OF_CLASS = {
    "SentenceCorrectionQuestion": "writing", "ParagraphCorrectionQuestion": "writing",
    "WritingErrorIDQuestion": "writing", "MathMultipleChoiceQuestion": "math",
    "SentenceCompletionQuestion": "vocab", "CriticalReadingQuestion": "cr",
}
TIMER_SECONDS = {1000: 1500, 1002: 1500, 1004: 1500, 1003: 1200, 1005: 1200,
                 1001: 600, 1006: 300, 1007: 300, 1008: 300}

LOCK = threading.Lock()
USERS = {}     # customer_id -> user dict
BY_EMAIL = {}  # lower-cased e-mail -> customer_id
BY_FB = {}     # facebook token -> customer_id


class HttpError(Exception):
    """Raised as HttpError(status code, error message)."""


def number(value):
    try:
        return float(value)
    except (TypeError, ValueError):
        return None


def uri_path(uri):  # so absolute URLs match resource uris too
    return urlsplit(str(uri or "")).path


def failed(message):
    return 200, {"status": 1, "error_message": message}


def logged_in(user):
    return 200, {"status": 0, "api_key": user["api_key"], "customer_id": user["id"]}


def new_user(email="", password=""):  # call with LOCK held
    cid = "u%d" % (len(USERS) + 1)
    user = {"id": cid, "email": email, "password": password, "api_key": secrets.token_hex(20),
            "profile": dict.fromkeys(PROFILE_KEYS), "answers": {}, "results": [], "avatar": None}
    user["profile"]["email"] = email or None
    USERS[cid] = user
    if email:
        BY_EMAIL[email.lower()] = cid
    return user


def credentials(req):
    body = req.json_object()
    return str(body.get("email") or "").strip(), str(body.get("password") or "")


def signup(req):
    email, password = credentials(req)
    if not email or not password:
        return failed("E-mail and password are both required.")
    with LOCK:
        if email.lower() in BY_EMAIL:
            return failed("An account with that e-mail already exists.")
        return logged_in(new_user(email, password))


def login(req):
    email, password = credentials(req)
    if not email or not password:
        return failed("E-mail and password are both required.")
    with LOCK:
        user = USERS.get(BY_EMAIL.get(email.lower()))
    if user is None:
        return failed("No account uses that e-mail.")
    if user["password"] != password:
        return failed("Wrong password.")
    return logged_in(user)


def fb_login(req):
    token = str(req.json_object().get("fb_token") or "").strip()
    if not token:
        return failed("A Facebook token is required.")
    with LOCK:
        user = USERS.get(BY_FB.get(token)) or new_user()
        BY_FB[token] = user["id"]
    return logged_in(user)


def password_reset(req):
    email = str(req.json_object().get("email") or "").strip()
    with LOCK:
        known = email and email.lower() in BY_EMAIL
    if not known:
        return failed("No account uses that e-mail.")
    return 200, {"status": 0, "msg": "Password reset instructions were sent to %s." % email}


def get_self(req):
    user = req.user()
    with LOCK:
        return 200, dict(user["profile"])


def patch_self(req):
    user = req.user()
    body = req.json_object()
    with LOCK:
        for key in PROFILE_KEYS:
            if key in body:
                user["profile"][key] = body[key]
        return 200, dict(user["profile"])


def get_chapters(req):
    req.user()
    return 200, {"objects": CHAPTERS}


def scores(answers):
    """Section scores over all of a user's stored answers."""
    tally = {section: [0, 0] for section in ("writing", "math", "vocab", "cr")}  # correct, answered
    for answer in answers.values():
        question = QUESTION_BY_URI.get(uri_path(answer.get("question")))
        section = question and SECTION_OF_CLASS.get(question["class_name"])
        state = number(answer.get("response_state"))
        if section and state in (2, 3, 4):
            tally[section][0] += state == 2
            tally[section][1] += 1
    # 200 + 600 * correct / answered, rounded half up in integer arithmetic
    result = {s + "_score": (200 + (1200 * c + n) // (2 * n) if n else 0) for s, (c, n) in tally.items()}
    result["sat_score"] = result["writing_score"] + result["math_score"] + result["cr_score"]
    return result


def question_response(req):
    user = req.user()
    objects = req.objects()
    if not all(answer.get("uuid") for answer in objects):
        raise HttpError(400, "Every answer needs a uuid.")
    with LOCK:
        for answer in objects:
            user["answers"][str(answer["uuid"])] = answer  # a resend replaces
        return 200, {"objects": objects + [scores(user["answers"])]}


def rating(result):
    chapter = CHAPTER_BY_URI.get(uri_path(result.get("chapter"))) or {}
    timer = TIMER_SECONDS.get(chapter.get("chapter_type"), 0)
    taken = number(result.get("time_taken"))
    if not timer or taken is None:
        return 0
    if taken >= timer:
        return 1  # slow
    return 2 if taken < timer / 2 else 0  # fast, else good


def chapter_result(req):
    user = req.user()
    objects = req.objects()
    with LOCK:
        stored = [dict(result, performance_rating=rating(result)) for result in objects]
        user["results"].extend(stored)  # a list: the app reuses the chapter's uuid per attempt
        return 200, {"objects": stored}


def multipart(content_type, raw):
    """Form parts as {name: bytes}; the boundary comes from the header."""
    m = re.search(r'boundary="?([^";]+)"?', content_type or "")
    parts = {}
    if not m:
        return parts
    delimiter = b"--" + m.group(1).encode()
    for chunk in raw.split(delimiter)[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk.partition(b"\r\n\r\n")
        name = re.search(rb'[; ]name="([^"]*)"', head)
        if name:
            parts[name.group(1).decode("utf-8", "replace")] = data[:-2] if data.endswith(b"\r\n") else data
    return parts


def avatar(req):
    user = req.user()
    data = multipart(req.headers.get("Content-Type"), req.raw).get("avatar")
    if data is None:
        raise HttpError(400, "No avatar part in the upload.")
    url = "/media/avatars/%s.png" % user["id"]
    with LOCK:
        user["avatar"] = data
        user["profile"]["avatar"] = url
    return 200, {"avatar": url, "size": len(data)}


ROUTES = {
    "/api/v1/signup/": {"POST": signup},
    "/api/v1/login/": {"POST": login},
    "/api/v1_1/fb_login/": {"POST": fb_login},
    "/api/v1/password_reset/": {"POST": password_reset},
    "/api/v1/self/": {"GET": get_self, "PATCH": patch_self},
    "/api/v1/chapter/": {"GET": get_chapters},
    "/api/v1/question_response/": {"PATCH": question_response},
    "/api/v1/chapter_result/": {"PATCH": chapter_result},
    "/api/v1/avatar/": {"POST": avatar},
}


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            length = int(self.headers.get("Content-Length") or 0)
        except ValueError:
            length = 0
        self.raw = self.rfile.read(length) if length > 0 else b""
        media = re.fullmatch(r"/media/avatars/([^/]+)\.png", url.path)
        try:
            if media and self.command == "GET":
                with LOCK:
                    data = (USERS.get(media.group(1)) or {}).get("avatar")
                if data is None:
                    raise HttpError(404, "not found")
                return self.send(200, data, "image/png")
            if url.path not in ROUTES:
                raise HttpError(404, "not found")
            action = ROUTES[url.path].get(self.command)
            if action is None:
                raise HttpError(405, "method not allowed")
            code, body = action(self)
        except HttpError as e:
            code, body = e.args[0], {"error_message": e.args[1]}
        except Exception as e:  # a bug here should still answer, as a 500
            code, body = 500, {"error_message": "internal error: %r" % e}
        self.send(code, json.dumps(body).encode("utf-8"), "application/json")

    do_GET = do_POST = do_PATCH = handle_any

    def send(self, code, data, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):  # quiet: a caller may never drain our pipes
        pass

    def user(self):
        """The user named by the username/api_key query parameters, else 401."""
        with LOCK:
            user = USERS.get(self.query.get("username", ""))
        if user is None or user["api_key"] != self.query.get("api_key"):
            raise HttpError(401, "unauthorized")
        return user

    def json_object(self):
        """The body as a JSON object (empty counts as {}), else 400."""
        if not self.raw.strip():
            return {}
        try:
            body = json.loads(self.raw)
        except ValueError:
            raise HttpError(400, "malformed JSON body")
        if not isinstance(body, dict):
            raise HttpError(400, "body must be a JSON object")
        return body

    def objects(self):
        """The body's "objects" list, each item a JSON object, else 400."""
        objects = self.json_object().get("objects")
        if not isinstance(objects, list) or not all(isinstance(o, dict) for o in objects):
            raise HttpError(400, 'body needs "objects": a list of JSON objects')
        return objects


def main():
    parser = argparse.ArgumentParser(description="In-memory stand-in for the app's back end.")
    parser.add_argument("--port", type=int, default=8765, help="port on 127.0.0.1; 0 picks a free one")
    args = parser.parse_args()
    try:
        server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    except OSError as e:
        sys.exit("cannot bind 127.0.0.1:%d: %s" % (args.port, e.strerror))
    print("Serving on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()

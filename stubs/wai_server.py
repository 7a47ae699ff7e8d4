#!/usr/bin/env python3
"""Stand-in for the wai backend that WearAI talks to: a small working replacement, written from the
app's own callers (data/ApiClient.kt, data/ModelParser.kt), for running the app here.

Accounts (salted, hashed passwords; random tokens), a daily free quota, credits, a model list,
conversations and chat completions streamed over SSE; all state is kept in memory.
Two parts are plain stand-ins: the upstream model (its reply is computed from the user's last
message) and billing (redeem codes): it answers unpaid, every code is refused.

    python3 stubs/wai_server.py [--port N]      # listens on 127.0.0.1, port 8799 by default
"""
import argparse
import datetime
import hashlib
import json
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

FREE_LIMIT = 20
FREE_MAX_OUTPUT_TOKENS = 1000
BILLING = {"tokens_per_credit": 20000, "cny_per_10_credits": 5.0, "credits_per_cny": 2.0}
MODELS = [
    {"id": "echo-lite", "label": "Echo Lite", "multiplier": 1.0, "max_output_tokens": 4000,
     "context_window": 32000, "free_allowed": True, "description": "free model"},
    {"id": "echo-plus", "label": "Echo Plus", "multiplier": 2.5, "max_output_tokens": 8000,
     "context_window": 128000, "free_allowed": False, "description": "credits only"},
]
USERNAME = re.compile(r"^[A-Za-z0-9_.-]{3,32}$")
CHUNK_CHARS = 3
CHUNK_PAUSE = 0.05

lock = threading.Lock()
users = {}          # username -> {id, username, tier, salt, hash, credits_micro, free_day, free_used}
tokens = {}         # token -> username
conversations = {}  # id -> {id, owner, title, model, messages, created_at, updated_at, archived, seq}
seq = [0]


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def now():
    return datetime.datetime.now(datetime.timezone.utc)


def iso(t):
    return t.strftime("%Y-%m-%dT%H:%M:%SZ")


def next_seq():
    seq[0] += 1
    return seq[0]


def hash_password(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 100_000).hex()


def free_used(user):
    today = now().date().isoformat()
    if user["free_day"] != today:
        user["free_day"], user["free_used"] = today, 0
    return user["free_used"]


def public_user(user):
    return {"id": user["id"], "username": user["username"], "tier": user["tier"]}


def conversation_json(c):
    last = next((m["content"] for m in reversed(c["messages"]) if m["content"]), "")
    return {"id": c["id"], "title": c["title"], "model": c["model"], "message_count": len(c["messages"]),
            "preview": last[:40], "created_at": c["created_at"], "updated_at": c["updated_at"],
            "archived": c["archived"]}


def new_conversation(owner, title, model):
    t = iso(now())
    c = {"id": "c_" + secrets.token_hex(8), "owner": owner, "title": title, "model": model, "messages": [],
         "created_at": t, "updated_at": t, "archived": False, "seq": next_seq()}
    conversations[c["id"]] = c
    return c


def touch(c):
    c["updated_at"], c["seq"] = iso(now()), next_seq()


def upstream_reply(text, max_tokens):
    """The stand-in model: restates the user's message with its length, cut at max_tokens characters."""
    reply = f"你说的是「{text}」，一共 {len(text)} 个字。"
    return reply[:max_tokens] if max_tokens > 0 else reply


class Handler(BaseHTTPRequestHandler):
    server_version = "wai-stub"

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PATCH(self):
        self.dispatch("PATCH")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def send_json(self, status, obj, headers=()):
        self.send_body(status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode(), headers)

    def send_body(self, status, content_type, body, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            data = json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            raise ApiError(400, "invalid_request", "请求体不是 JSON")
        if not isinstance(data, dict):
            raise ApiError(400, "invalid_request", "请求体不是 JSON 对象")
        return data

    def auth(self):
        header = self.headers.get("Authorization", "")
        token = header[7:] if header.startswith("Bearer ") else ""
        name = tokens.get(token)
        if not name:
            raise ApiError(401, "unauthorized", "请先登录")
        return users[name]

    def dispatch(self, method):
        url = urlparse(self.path)
        path = url.path.rstrip("/")
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        try:
            if method == "GET" and path == "/sponsor":
                return self.sponsor_page(query.get("code", ""))
            if method == "POST" and path in ("/api/v1/auth/register", "/api/v1/auth/login"):
                with lock:
                    return self.send_json(200, self.authenticate(path.endswith("register"), self.body()))
            if method == "POST" and path == "/api/v1/chat/completions":
                return self.chat()
            with lock:
                user = self.auth()
                if method == "GET" and path == "/api/v1/me":
                    return self.send_json(200, self.me(user))
                if method == "GET" and path == "/api/v1/models":
                    return self.send_json(200, {"models": MODELS, "billing": BILLING})
                if method == "POST" and path == "/api/v1/credits/redeem":
                    self.body()
                    raise ApiError(400, "invalid_request", "兑换码无效或已使用")
                if path == "/api/v1/conversations":
                    return self.conversation_list(method, user, query)
                if path.startswith("/api/v1/conversations/"):
                    return self.conversation_item(method, user, path.rsplit("/", 1)[1])
            raise ApiError(404, "not_found", "没有这个接口")
        except ApiError as e:
            self.send_json(e.status, {"error": {"code": e.code, "message": e.message}})

    def authenticate(self, register, data):
        name, password = str(data.get("username", "")), str(data.get("password", ""))
        if register:
            if not USERNAME.match(name) or len(password) < 8:
                raise ApiError(400, "invalid_request", "用户名 3-32 位（字母/数字/_.-），密码至少 8 位")
            if name in users:
                raise ApiError(409, "username_taken", "用户名已被占用")
            salt = secrets.token_bytes(16)
            users[name] = {"id": "u_" + secrets.token_hex(6), "username": name, "tier": "free", "salt": salt,
                           "hash": hash_password(password, salt), "credits_micro": 0, "free_day": "",
                           "free_used": 0}
        user = users.get(name)
        if user is None or not secrets.compare_digest(user["hash"], hash_password(password, user["salt"])):
            raise ApiError(401, "invalid_credentials", "用户名或密码错误")
        token = secrets.token_urlsafe(32)
        tokens[token] = name
        expires = iso(now() + datetime.timedelta(days=30))
        return {"token": token, "expires_at": expires, "user": public_user(user)}

    def me(self, user):
        used = free_used(user)
        day = now().date()
        resets = datetime.datetime.combine(day + datetime.timedelta(days=1), datetime.time(), datetime.timezone.utc)
        balance = user["credits_micro"] / 1_000_000
        code = "WAI-" + hashlib.sha256(user["id"].encode()).hexdigest()[:8].upper()
        host = self.headers.get("Host", "127.0.0.1")
        return {
            "user": public_user(user),
            "billing": BILLING,
            "free": {"available": used < FREE_LIMIT, "limit": FREE_LIMIT, "used_today": used,
                     "max_output_tokens": FREE_MAX_OUTPUT_TOKENS, "day": day.isoformat(), "resets_at": iso(resets)},
            "credits": {"balance_micro": user["credits_micro"], "balance": balance,
                        "token_equivalent": int(balance * BILLING["tokens_per_credit"])},
            "afdian": {"bind_code": code, "url": f"http://{host}/sponsor?code={code}"},
        }

    def sponsor_page(self, code):
        body = f"<html><body><h1>赞助充值</h1><p>绑定码：{code}</p></body></html>".encode()
        self.send_body(200, "text/html; charset=utf-8", body)

    def owned(self, user, cid):
        c = conversations.get(cid)
        if c is None or c["owner"] != user["username"]:
            raise ApiError(404, "conversation_not_found", "会话不存在或已删除")
        return c

    def conversation_list(self, method, user, query):
        if method == "POST":
            data = self.body()
            c = new_conversation(user["username"], str(data.get("title") or "新对话"), str(data.get("model") or ""))
            return self.send_json(200, {"conversation": conversation_json(c)})
        if method != "GET":
            raise ApiError(404, "not_found", "没有这个接口")
        mine = [c for c in conversations.values() if c["owner"] == user["username"]]
        if "archived" in query:
            mine = [c for c in mine if c["archived"] == (query["archived"] == "true")]
        mine.sort(key=lambda c: c["seq"], reverse=True)
        limit = int(query.get("limit") or 50)
        self.send_json(200, {"conversations": [conversation_json(c) for c in mine[:limit]]})

    def conversation_item(self, method, user, cid):
        c = self.owned(user, cid)
        if method == "GET":
            messages = [{"role": m["role"], "content": m["content"], "aborted": m["aborted"]} for m in c["messages"]]
            return self.send_json(200, {"conversation": conversation_json(c), "messages": messages})
        if method == "PATCH":
            data = self.body()
            for key in ("title", "model"):
                if key in data:
                    c[key] = str(data[key])
            if "archived" in data:
                c["archived"] = bool(data["archived"])
            touch(c)
            return self.send_json(200, {"conversation": conversation_json(c)})
        if method == "DELETE":
            del conversations[cid]
            return self.send_json(200, {"ok": True})
        raise ApiError(404, "not_found", "没有这个接口")

    def chat(self):
        with lock:
            user = self.auth()
            data = self.body()
            model = next((m for m in MODELS if m["id"] == data.get("model")), None)
            if model is None:
                raise ApiError(400, "invalid_request", "未知模型")
            said = [m for m in data.get("messages") or [] if isinstance(m, dict) and m.get("role") == "user"]
            if not said or not str(said[-1].get("content", "")).strip():
                raise ApiError(400, "invalid_request", "没有用户消息")
            text = str(said[-1]["content"])
            # Credits come only from billing, which this stand-in refuses, so every balance is 0.
            if not model["free_allowed"]:
                raise ApiError(402, "insufficient_credits", "credits 余额不足")
            if free_used(user) >= FREE_LIMIT:
                raise ApiError(402, "free_quota_exhausted", "今日免费对话已用完")
            user["free_used"] += 1
            cid = data.get("conversation_id")
            c = self.owned(user, cid) if cid else new_conversation(user["username"], text[:20], model["id"])
            c["messages"].append({"role": "user", "content": text, "aborted": False})
            touch(c)
            reply = upstream_reply(text, int(data.get("max_tokens") or model["max_output_tokens"]))
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream; charset=utf-8")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("X-Wai-Conversation-Id", c["id"])
        self.end_headers()
        sent = ""
        try:
            for i in range(0, len(reply), CHUNK_CHARS):
                piece = reply[i:i + CHUNK_CHARS]
                self.event({"choices": [{"index": 0, "delta": {"content": piece}}]})
                sent += piece
                time.sleep(CHUNK_PAUSE)
            with lock:
                billing = {"kind": "free", "multiplier": model["multiplier"], "estimated": True, "credits_cost": 0.0,
                           "balance_credits": user["credits_micro"] / 1_000_000,
                           "free_remaining_today": max(0, FREE_LIMIT - free_used(user)),
                           "request_id": "r_" + secrets.token_hex(6)}
            self.event({"choices": [], "wai": {"billing": billing, "conversation_id": c["id"]}})
            self.wfile.write(b"data: [DONE]\n\n")
            self.wfile.flush()
            aborted = False
        except (BrokenPipeError, ConnectionResetError):
            aborted = True
        with lock:
            if sent:
                c["messages"].append({"role": "assistant", "content": sent, "aborted": aborted})
            touch(c)

    def event(self, obj):
        self.wfile.write(b"data: " + json.dumps(obj, ensure_ascii=False).encode() + b"\n\n")
        self.wfile.flush()


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8799)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"wai stub listening on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

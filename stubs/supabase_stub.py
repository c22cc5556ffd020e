#!/usr/bin/env python3
"""Stand-in for the app's Supabase project (auth, REST tables and RPCs, storage, edge functions).

Not Supabase: a small in-memory server for running and testing the app on this machine. It serves
only what the app calls, does the real work (filters, ordering, limits, upserts, balances, claims,
unread counts, expiry), and records the pushes it would send instead of sending them.
Start: python3 stubs/supabase_stub.py [port]   (listens on 127.0.0.1, default port 54321)
Test hooks: POST /__stub/reset reseeds from seed.json; POST /__stub/upsert {"table": [rows]} merges
rows by id ({"schema": {"table": [columns]}} replaces a table's columns); GET /__stub/pushes lists the recorded pushes.
"""
import copy, json, os, re, sys, threading, time, uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json')
CLOSED = ('completed', 'rejected')
MEDIA_LIFETIME = timedelta(days=1)
LOCK = threading.RLock()
db, sessions, refresh_tokens, objects, signatures, pushes = {}, {}, {}, {}, {}, []


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def now():
    return datetime.now(timezone.utc)


def stamp(moment=None):
    return (moment or now()).isoformat(timespec='microseconds').replace('+00:00', 'Z')


def parse_time(text):
    return datetime.fromisoformat(text.replace('Z', '+00:00'))


def reset():
    with open(SEED, encoding='utf-8') as f:
        db.clear()
        db.update(json.load(f))
    for store in (sessions, refresh_tokens, objects, signatures):
        store.clear()
    pushes.clear()


def upsert_by_id(table, rows):
    for row in rows:
        found = next((r for r in db[table] if r.get('id') == row.get('id')), None)
        if found is None:
            db[table].append(dict(row))
        else:
            found.update(row)


def profile(uid):
    return next((p for p in db['profiles'] if p['id'] == uid), None)


def role_of(uid):
    return (profile(uid) or {}).get('role')


# ---- auth ---------------------------------------------------------------------------------------

def issue_session(user):
    access, refresh = 'stub-access-' + uuid.uuid4().hex, 'stub-refresh-' + uuid.uuid4().hex
    sessions[access] = user['id']
    refresh_tokens[refresh] = user['id']
    issued = int(time.time())
    return {'access_token': access, 'refresh_token': refresh, 'token_type': 'bearer', 'expires_in': 3600,
            'expires_at': issued + 3600,
            'user': {'id': user['id'], 'email': user['email'], 'app_metadata': {'role': user['role']}}}


def auth_token(query, body):
    grant = query.get('grant_type')
    if grant == 'password':
        email = (body.get('email') or '').strip().lower()
        user = next((u for u in db['auth_users'] if u['email'] == email), None)
        if user is None or user['password'] != body.get('password'):
            raise Fail(400, 'Invalid login credentials')
        return issue_session(user)
    if grant == 'refresh_token':
        uid = refresh_tokens.pop(body.get('refresh_token') or '', None)
        user = next((u for u in db['auth_users'] if u['id'] == uid), None)
        if user is None:
            raise Fail(400, 'Invalid Refresh Token: Refresh Token Not Found')
        return issue_session(user)
    raise Fail(400, 'Unsupported grant type')


# ---- REST tables ----------------------------------------------------------------------------------

def visible(table, uid, row):
    """Row-level security: who may read (and so change) which rows."""
    role = role_of(uid)
    if table == 'app_versions':
        return True
    if uid is None:
        return False
    if table == 'games':
        return True
    if table == 'profiles':
        return role == 'master' or row['id'] == uid
    if table == 'requests':
        return role in ('supplier', 'master') or row['customer_id'] == uid
    if table == 'messages':
        request = next((r for r in db['requests'] if r['id'] == row['request_id']), None)
        return request is not None and visible('requests', uid, request)
    if table in ('device_tokens', 'chat_read_receipts'):
        return row.get('user_id', row.get('reader_id')) == uid
    if table == 'balance_transactions':
        return role == 'master' or row['customer_id'] == uid
    return False


def matches(row, column, expression):
    value = row.get(column)
    text = '' if value is None else (str(value).lower() if isinstance(value, bool) else str(value))
    negate = expression.startswith('not.')
    op, _, operand = expression[4 if negate else 0:].partition('.')
    if op == 'eq':
        result = text == operand
    elif op == 'neq':
        result = text != operand
    elif op == 'in':
        result = text in operand.strip('()').split(',')
    elif op in ('gt', 'lt'):
        number = float(value or 0)
        result = number > float(operand) if op == 'gt' else number < float(operand)
    elif op == 'is':
        result = value is None if operand == 'null' else text == operand
    else:
        raise Fail(400, 'Unsupported filter ' + op)
    return result != negate


def select_rows(table, uid, query):
    if table not in db:
        raise Fail(404, 'relation "%s" does not exist' % table)
    rows = [r for r in db[table] if visible(table, uid, r)]
    for column, expression in query.items():
        if column not in ('select', 'order', 'limit', 'on_conflict'):
            rows = [r for r in rows if matches(r, column, expression)]
    if 'order' in query:
        column, _, direction = query['order'].partition('.')
        rows.sort(key=lambda r: (r.get(column) is None, r.get(column) or ''), reverse=direction == 'desc')
    if 'limit' in query:
        rows = rows[:int(query['limit'])]
    return rows


def check_columns(table, columns):
    for column in columns:
        if column not in db['schema'][table]:
            raise Fail(400, 'column %s.%s does not exist' % (table, column))


def project(table, rows, query):
    columns = [c for c in query.get('select', '*').split(',') if c and c != '*'] or db['schema'][table]
    check_columns(table, columns)
    # Empty columns answer null, as PostgREST does.
    return [{c: r.get(c) for c in columns} for r in rows]


def insert(table, uid, query, body, prefer):
    rows = body if isinstance(body, list) else [body]
    keys = query.get('on_conflict', '').split(',') if 'merge-duplicates' in prefer else []
    written = []
    for incoming in rows:
        row = dict(incoming)
        check_columns(table, row)
        check_insert(table, uid, row)
        existing = next((r for r in db[table] if keys and all(str(r.get(k)) == str(row.get(k)) for k in keys)), None)
        if existing is not None:
            existing.update(row)
            written.append(existing)
        else:
            row.setdefault('id', str(uuid.uuid4()))
            row.setdefault('created_at', stamp())
            db[table].append(row)
            written.append(row)
    return project(table, written, query) if 'return=representation' in prefer else None


def check_insert(table, uid, row):
    role = role_of(uid)
    if table == 'messages':
        request = next((r for r in db['requests'] if r['id'] == row.get('request_id')), None)
        if request is None or not visible('requests', uid, request) or row.get('sender_id') != uid:
            raise Fail(403, 'new row violates row-level security policy for table "messages"')
        if row.get('attachment_path') and 'delete_after' not in row:
            row['delete_after'] = stamp(now() + MEDIA_LIFETIME)
    elif table in ('device_tokens', 'chat_read_receipts'):
        if row.get('user_id', row.get('reader_id')) != uid:
            raise Fail(403, 'new row violates row-level security policy for table "%s"' % table)
    elif table == 'games':
        if role not in ('supplier', 'master'):
            raise Fail(403, 'Only suppliers can add games')
        if any(g['name'].lower() == (row.get('name') or '').lower() for g in db['games']):
            raise Fail(409, 'A game with this name already exists')
    else:
        raise Fail(403, 'permission denied for table ' + table)


def update(table, uid, query, body):
    role = role_of(uid)
    allowed = {'requests': ('supplier', 'master'), 'games': ('supplier', 'master'), 'app_versions': ('master',)}
    if role not in allowed.get(table, ()):
        raise Fail(403, 'permission denied for table ' + table)
    for row in select_rows(table, uid, query):
        if table == 'requests' and body.get('status') == 'completed' and row['status'] != 'completed':
            settle_completed(row)
        row.update(body)


def settle_completed(request):
    """A completed redeem credits its coins to the customer's balance."""
    if request['request_type'] == 'redeem' and request.get('coins', 0) > 0:
        change_balance(request['customer_id'], request['coins'], 'redeem', 'Redeem from %s' % request.get('player_alias'))


def change_balance(customer_id, delta, kind, note):
    customer = profile(customer_id)
    customer['balance_coins'] += delta
    db['balance_transactions'].append({'id': str(uuid.uuid4()), 'customer_id': customer_id, 'transaction_type': kind,
                                       'coins_delta': delta, 'rupees_delta': 0, 'note': note, 'created_at': stamp()})


def delete(table, uid, query):
    if table != 'device_tokens':
        raise Fail(403, 'permission denied for table ' + table)
    doomed = select_rows(table, uid, query)
    db[table] = [r for r in db[table] if r not in doomed]


# ---- RPCs -----------------------------------------------------------------------------------------

def require_role(uid, *roles):
    if role_of(uid) not in roles:
        raise Fail(403, 'Not allowed for this account')


def last_read(request_id, uid):
    receipt = next((r for r in db['chat_read_receipts'] if r['request_id'] == request_id and r['reader_id'] == uid), None)
    return parse_time(receipt['last_read_at']) if receipt else None


def unread_messages(request_id, uid):
    since = last_read(request_id, uid)
    return [m for m in db['messages'] if m['request_id'] == request_id and m['sender_id'] != uid
            and (since is None or parse_time(m['created_at']) > since)]


def rpc_submit_customer_request(uid, body):
    require_role(uid, 'customer')
    kind = body.get('p_request_type')
    coins = int(body.get('p_coins') or 0)
    if kind not in ('account', 'redeem', 'topup', 'chat'):
        raise Fail(400, 'Unknown request type')
    if kind in ('account', 'redeem') and not body.get('p_game_id'):
        raise Fail(400, 'Select an available game')
    if kind == 'redeem' and (coins <= 0 or not body.get('p_player_alias')):
        raise Fail(400, 'Exact player account and redeem coins required')
    if kind == 'chat':
        chat = next((r for r in db['requests'] if r['customer_id'] == uid and r['request_type'] == 'chat'
                     and r['status'] not in CLOSED), None)
        if chat:
            return [{'request_id': chat['id'], 'loaded_coins': 0, 'remaining_balance': profile(uid)['balance_coins'],
                     'insufficient_balance': False}]
    customer = profile(uid)
    insufficient = kind == 'account' and coins > customer['balance_coins']
    loaded = coins if kind == 'account' and not insufficient else 0
    request = {'id': str(uuid.uuid4()), 'customer_id': uid, 'supplier_id': None, 'request_type': kind,
               'game_id': body.get('p_game_id'), 'player_alias': body.get('p_player_alias'),
               'coins': loaded if kind == 'account' else coins, 'message': body.get('p_message'), 'status': 'new',
               'created_at': stamp()}
    db['requests'].append(request)
    if loaded:
        change_balance(uid, -loaded, 'account', 'Account load for %s' % body.get('p_player_alias'))
    return [{'request_id': request['id'], 'loaded_coins': loaded, 'remaining_balance': customer['balance_coins'],
             'insufficient_balance': insufficient}]


def rpc_claim_customer_thread(uid, body):
    require_role(uid, 'supplier')
    thread = [r for r in db['requests'] if r['customer_id'] == body.get('p_customer_id') and r['status'] not in CLOSED]
    if any(r['supplier_id'] not in (None, uid) for r in thread):
        raise Fail(409, 'This customer is already claimed by another supplier')
    for request in thread:
        request['supplier_id'] = uid
        if request['status'] == 'new':
            request['status'] = 'in_progress'
    return None


def rpc_supplier_unread_chat_ids(uid, body):
    require_role(uid, 'supplier')
    ids = {m['request_id'] for m in db['messages'] if m['sender_id'] != uid}
    return [{'request_id': i} for i in sorted(ids) if unread_messages(i, uid)]


def rpc_customer_unread_message_count(uid, body):
    request = next((r for r in db['requests'] if r['id'] == body.get('p_request_id')), None)
    if request is None or not visible('requests', uid, request):
        raise Fail(404, 'Chat not found')
    return [{'unread_count': len(unread_messages(request['id'], uid))}]


def rpc_load_supplier_accounting_summary(uid, body):
    supplier_id = body.get('p_supplier_id')
    if supplier_id != uid and role_of(uid) != 'master':
        raise Fail(403, 'Not allowed for this account')
    done = [r for r in db['requests'] if r['supplier_id'] == supplier_id and r['status'] == 'completed']
    recharge = sum(r['coins'] for r in done if r['request_type'] == 'account')
    redeem = sum(r['coins'] for r in done if r['request_type'] == 'redeem')
    return [{'recharge_coins': recharge, 'redeem_coins': redeem, 'total_coins': recharge + redeem}]


# ---- storage and functions -----------------------------------------------------------------------

def chat_of_path(uid, path):
    request = next((r for r in db['requests'] if r['id'] == path.split('/')[0]), None)
    if request is None or not visible('requests', uid, request):
        raise Fail(403, 'new row violates row-level security policy')
    return request


def fn_admin_create_account(uid, body):
    require_role(uid, 'master')
    email, role = (body.get('email') or '').strip().lower(), body.get('role')
    if '@' not in email or role not in ('customer', 'supplier') or len(body.get('password') or '') < 6:
        raise Fail(400, 'Invalid account details')
    if any(u['email'] == email for u in db['auth_users']):
        raise Fail(400, 'A user with this email address has already been registered')
    new_id = str(uuid.uuid4())
    db['auth_users'].append({'id': new_id, 'email': email, 'password': body['password'], 'role': role})
    db['profiles'].append({'id': new_id, 'display_name': body.get('displayName') or email, 'role': role,
                           'balance_coins': 0, 'coin_rate': body.get('coinRate', 0), 'session_revoked_at': None})
    return {'role': role, 'email': email}


def fn_send_push_notification(uid, body):
    request = next((r for r in db['requests'] if r['id'] == body.get('request_id')), None)
    if request is None or not visible('requests', uid, request):
        raise Fail(404, 'Request not found')
    if role_of(uid) == 'customer':
        targets = [p['id'] for p in db['profiles'] if p['role'] == 'supplier']
    else:
        targets = [request['customer_id']]
    tokens = [t['token'] for t in db['device_tokens'] if t['user_id'] in targets and t.get('is_bound')]
    pushes.append({'event_type': body.get('event_type'), 'request_id': request['id'],
                   'message_id': body.get('message_id'), 'sender_id': uid, 'tokens': tokens})
    return {'sent': len(tokens)}


def fn_purge_expired_chat_media(uid, body):
    chat_of_path(uid, body.get('request_id') or '')
    expired = [m for m in db['messages'] if m['request_id'] == body['request_id'] and m.get('delete_after')
               and parse_time(m['delete_after']) <= now()]
    for message in expired:
        objects.pop(message.get('attachment_path'), None)
        db['messages'].remove(message)
    return {'purged': len(expired)}


# ---- HTTP -----------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def reply(self, status, payload=None, raw=None, content_type='application/json'):
        data = raw if raw is not None else (b'' if payload is None else json.dumps(payload).encode())
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get('Content-Length') or 0)
        return self.rfile.read(length) if length else b''

    def handle_any(self):
        url = urlsplit(self.path)
        path, query = unquote(url.path), dict(parse_qsl(url.query, keep_blank_values=True))
        raw = self.body()
        bearer = (self.headers.get('Authorization') or '').removeprefix('Bearer ')
        uid = sessions.get(bearer)
        prefer = self.headers.get('Prefer') or ''
        try:
            with LOCK:
                status, payload, blob, kind = self.route(path, query, raw, uid, prefer)
        except Fail as fail:
            return self.reply(fail.status, {'message': fail.message})
        except (KeyError, ValueError, TypeError) as error:
            return self.reply(400, {'message': 'Bad request: %s' % error})
        self.reply(status, payload, blob, kind or 'application/json')

    def route(self, path, query, raw, uid, prefer):
        method = self.command
        json_body = lambda: json.loads(raw or b'{}')
        if path == '/__stub/reset':
            reset()
            return 200, {'reset': True}, None, None
        if path == '/__stub/upsert':
            for table, rows in json_body().items():
                if table == 'schema':
                    db['schema'].update(rows)
                else:
                    upsert_by_id(table, rows)
            return 200, {'ok': True}, None, None
        if path == '/__stub/pushes':
            return 200, pushes, None, None
        if path == '/auth/v1/token' and method == 'POST':
            return 200, auth_token(query, json_body()), None, None
        signed = re.fullmatch(r'/storage/v1/object/sign/chat-attachments/(.+)', path)
        if signed and method == 'GET':
            grant = signatures.get(query.get('token'))
            if grant is None or grant[0] != signed.group(1) or grant[1] < time.time() or signed.group(1) not in objects:
                raise Fail(400, 'Invalid or expired signature')
            content, content_type = objects[signed.group(1)]
            return 200, None, content, content_type
        table = path.removeprefix('/rest/v1/')
        if table == 'app_versions' and method == 'GET':
            return 200, project(table, select_rows(table, uid, query), query), None, None
        if uid is None:
            raise Fail(401, 'Invalid JWT')
        if path.startswith('/rest/v1/rpc/') and method == 'POST':
            handler = globals().get('rpc_' + path.removeprefix('/rest/v1/rpc/'))
            if handler is None:
                raise Fail(404, 'Could not find the function %s' % path)
            return 200, handler(uid, json_body()), None, None
        if path.startswith('/functions/v1/') and method == 'POST':
            handler = globals().get('fn_' + path.removeprefix('/functions/v1/').replace('-', '_'))
            if handler is None:
                raise Fail(404, 'Function not found')
            return 200, handler(uid, json_body()), None, None
        upload = re.fullmatch(r'/storage/v1/object/chat-attachments/(.+)', path)
        if upload and method == 'POST':
            chat_of_path(uid, upload.group(1))
            if upload.group(1) in objects and self.headers.get('x-upsert') != 'true':
                raise Fail(409, 'The resource already exists')
            objects[upload.group(1)] = (raw, self.headers.get('Content-Type') or 'application/octet-stream')
            return 200, {'Key': 'chat-attachments/' + upload.group(1)}, None, None
        if path == '/storage/v1/object/sign/chat-attachments' and method == 'POST':
            request = json_body()
            answer = []
            for item in request.get('paths', []):
                chat_of_path(uid, item)
                token = uuid.uuid4().hex
                signatures[token] = (item, time.time() + int(request.get('expiresIn', 60)))
                answer.append({'path': item, 'signedURL': '/object/sign/chat-attachments/%s?token=%s' % (item, token)})
            return 200, answer, None, None
        if path.startswith('/rest/v1/'):
            if method == 'GET':
                return 200, project(table, select_rows(table, uid, query), query), None, None
            if method == 'POST':
                written = insert(table, uid, query, json_body(), prefer)
                return 201, written, None, None
            if method == 'PATCH':
                update(table, uid, query, json_body())
                return 204, None, None, None
            if method == 'DELETE':
                delete(table, uid, query)
                return 204, None, None, None
        raise Fail(404, 'Not found')

    do_GET = do_POST = do_PATCH = do_DELETE = handle_any


if __name__ == '__main__':
    reset()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 54321
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('Supabase stand-in on http://127.0.0.1:%d' % port, flush=True)
    server.serve_forever()

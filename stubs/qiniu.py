# Stand-in for Qiniu's upload server: form and resumable uploads over HTTPS on 127.0.0.1:443.
# It keeps each upload's bytes under its key in stubs/run/uploads. stubs/start.sh starts it.
import base64, email, email.policy, json, ssl, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

blocks = {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers['Content-Length']))
        path = self.path.split('/')
        if path[1] in ('mkblk', 'bput'):
            ctx = uuid.uuid4().hex
            blocks[ctx] = blocks.pop(path[2], b'') + body
            return self.answer(json.dumps({'ctx': ctx, 'crc32': zlib.crc32(body), 'offset': len(blocks[ctx])}))
        if path[1] == 'mkfile':
            token = self.headers['Authorization'][len('UpToken '):]
            key = base64.urlsafe_b64decode(path[path.index('key') + 1]).decode()
            data = b''.join(blocks.pop(ctx) for ctx in body.decode().split(','))
        else:
            form = email.message_from_bytes(b'Content-Type: ' + self.headers['Content-Type'].encode() + b'\r\n\r\n' + body, policy=email.policy.HTTP)
            fields = {part.get_param('name', header='content-disposition'): part.get_payload(decode=True) for part in form.iter_parts()}
            token, key, data = fields['token'].decode(), fields['key'].decode(), fields['file']
        policy = json.loads(base64.urlsafe_b64decode(token.split(':')[2]))
        with open('run/uploads/' + key, 'wb') as file:
            file.write(data)
        self.answer(policy.get('returnBody', '{"key":"$(key)"}').replace('$(key)', key))

    def answer(self, body):
        self.send_response(200)
        self.send_header('X-Reqid', uuid.uuid4().hex)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body.encode())))
        self.end_headers()
        self.wfile.write(body.encode())


server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain('run/cert.pem', 'run/key.pem')
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()

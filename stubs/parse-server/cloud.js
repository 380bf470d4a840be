// Cloud code of the local Parse backend. Parse-server's PostgreSQL adapter answers two of the
// app's queries on Mumble unlike Parse's hosted (MongoDB) service; these hooks give the hosted
// service's answers.

// Equality on the array field tags means "contains" there: query.whereEqualTo("tags", "@x").
Parse.Cloud.beforeFind('Mumble', (request) => {
  const tags = request.query.toJSON().where.tags;
  if (typeof tags === 'string') {
    request.query.containsAll('tags', [tags]);
  }
  return request.query;
});

// Under $nearSphere the adapter orders by distance alone; the hosted service kept the query's own
// order (keys such as "-likesCount,createdAt"; values that are not numbers or dates are passed by).
Parse.Cloud.afterFind('Mumble', (request) => {
  const query = request.query.toJSON();
  const near = Object.values(query.where || {}).some((constraint) => constraint && constraint.$nearSphere);
  if (!near || !query.order) {
    return request.objects;
  }
  const keys = query.order.split(',').map((key) => (key.startsWith('-') ? [key.slice(1), -1] : [key, 1]));
  const value = (object, key) => {
    const v = key === 'createdAt' || key === 'updatedAt' ? object[key] : object.get(key);
    return v instanceof Date ? v.getTime() : v;
  };
  return request.objects.slice().sort((a, b) => {
    for (const [key, direction] of keys) {
      const x = value(a, key);
      const y = value(b, key);
      if (typeof x === 'number' && typeof y === 'number' && x !== y) {
        return x < y ? -direction : direction;
      }
    }
    return 0;
  });
});
